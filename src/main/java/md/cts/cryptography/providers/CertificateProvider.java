package md.cts.cryptography.providers;

import java.util.List;

import md.cts.moldsign.transferobjects.models.CertificateModel;

/**
 * A source of certificates registered in GlobalCertificateProvider.
 */
public interface CertificateProvider {

    String getId();

    List<CertificateModel> getCertificates(boolean privateOnly);

    void refresh();
}
