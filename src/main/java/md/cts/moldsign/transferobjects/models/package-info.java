/**
 * Request and response models of the local REST service, read and written by field as JSON and
 * XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
package md.cts.moldsign.transferobjects.models;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
