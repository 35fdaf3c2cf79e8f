/*
 * Maps the command strings used in messages to constants. parse needs an exact, case-sensitive
 * match and returns null for unknown or null input; execute rejects a null command with an error
 * result.
 */
package br.com.zalleto.signature.utils.enums;

import java.util.Arrays;

public enum CommandType {
    CHOOSE_CERTIFICATE("chooseCertificate"),
    GENERATE_KEY_PAIR("generateKeyPair"),
    INITIALIZE("initialize"),
    LIST_CERTIFICATES("listCertificates"),
    LIST_DRIVERS("listDrivers"),
    OPEN_PDF_SIGNATURE("openPdfSignature"),
    READ_CERTIFICATE("readCertificate"),
    SIGN_DATA("signData"),
    SIGN_PDF("signPdf"),
    SIGN_XML_ELEMENT("signXmlElement"),
    VALIDATE_SIGNATURE("validateSignature"),
    VERSION_WEBPKI("versionWebpki");

    private final String commandString;

    CommandType(String commandString) {
        this.commandString = commandString;
    }

    public String getCommandString() {
        return commandString;
    }

    /**
     * Linear scan over the few constants; null input matches nothing and gives null.
     */
    public static CommandType parse(String commandString) {
        return Arrays.stream(values()).filter(type -> type.commandString.equals(commandString)).findFirst().orElse(null);
    }
}
