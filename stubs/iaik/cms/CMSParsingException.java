/*
 * Stand-in for iaik.cms.CMSParsingException: the DER input is not a CMS EnvelopedData.
 */
package iaik.cms;

public class CMSParsingException extends Exception {

    public CMSParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
