/*
 * Stand-in for iaik.cms.EnvelopedData: parses a CMS EnvelopedData with BouncyCastle.
 */
package iaik.cms;

import iaik.asn1.DerInputException;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;

public class EnvelopedData {

    private final CMSEnvelopedData data;

    public EnvelopedData(InputStream is) throws IOException, CMSParsingException {
        try {
            data = new CMSEnvelopedData(is);
        } catch (CMSException ex) {
            if (ex.getCause() instanceof IOException || ex.getCause() instanceof IllegalArgumentException) {
                throw new DerInputException(ex.getMessage(), ex);
            }
            throw new CMSParsingException(ex.getMessage(), ex);
        } catch (IllegalArgumentException | ClassCastException ex) {
            throw new CMSParsingException(ex.getMessage(), ex);
        }
    }

    public RecipientInfo[] getRecipientInfos() {
        return data.getRecipientInfos().getRecipients().stream()
                .map(RecipientInfo::new).toArray(RecipientInfo[]::new);
    }
}
