package br.com.zalleto.signature.utils;

import static br.com.zalleto.webextension.ApplicationTest.request;
import static br.com.zalleto.webextension.ApplicationTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonObject;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertificateUtilsTest {

    // token SoftHSM criado por stubs/softhsm-token.sh
    public static final String DRIVER = "/usr/lib/softhsm/libsofthsm2.so";
    public static final String PIN = "1234";
    public static final String TOKEN_SUBJECT = "CN=Token Teste,O=Zalleto,C=BR";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void driversAreFoundAndLoaded() throws Exception {
        List<JsonObject> replies = run(request("listDrivers"), request("initialize"));
        assertEquals(DRIVER, replies.get(0).getAsJsonArray("drivers").get(0).getAsString());
        assertEquals(DRIVER, replies.get(1).getAsJsonArray("drivers").get(0).getAsString());
    }

    @Test
    public void tokenCertificateIsListedAndReadByThumbprint() throws Exception {
        JsonObject listed = run(request("listCertificates", "certificatePassword", PIN)).get(0)
                .getAsJsonArray("certificates").get(0).getAsJsonObject();
        assertEquals(TOKEN_SUBJECT, listed.get("subjectName").getAsString());
        JsonObject read = run(request("readCertificate", "thumbprint", listed.get("thumbprint").getAsString(),
                "certificatePassword", PIN)).get(0);
        assertEquals(listed, read.getAsJsonObject("certificate"));
    }

    @Test
    public void generatedKeyPairIsReadFromContentAndFile() throws Exception {
        File dir = folder.getRoot();
        List<JsonObject> replies = run(request("generateKeyPair", "keyPairRdn", "CN=Teste,O=Org,C=BR",
                "keyPairPassword", "x", "contentPath", dir.getPath()), request("generateKeyPair", "keyPairRdn", ""));
        String pkcs12 = replies.get(0).get("content").getAsString();
        assertFalse(replies.get(1).get("success").getAsBoolean());
        replies = run(request("readCertificate", "certificate", pkcs12, "certificatePassword", "x"),
                request("readCertificate", "certificatePath", new File(dir, "Teste.p12").getPath(),
                        "certificatePassword", "x"),
                request("readCertificate", "certificate", pkcs12, "certificatePassword", "errada"));
        assertEquals("CN=Teste,O=Org,C=BR", replies.get(0).getAsJsonObject("certificate").get("subjectName").getAsString());
        assertEquals(replies.get(0).get("certificate"), replies.get(1).get("certificate"));
        assertFalse(replies.get(2).get("success").getAsBoolean());
    }

    @Test
    public void chosenCertificateIsAnsweredAndCancelFails() throws Exception {
        whenShown(dialog -> button(dialog, UIManager.getString("OptionPane.okButtonText")).doClick());
        JsonObject chosen = run(request("chooseCertificate", "certificatePassword", PIN)).get(0);
        assertEquals(TOKEN_SUBJECT, chosen.getAsJsonObject("certificate").get("subjectName").getAsString());
        whenShown(Window::dispose);
        assertFalse(run(request("chooseCertificate", "certificatePassword", PIN)).get(0).get("success").getAsBoolean());
    }

    private static void whenShown(Consumer<Window> action) {
        new Thread(() -> {
            while (Arrays.stream(Window.getWindows()).noneMatch(Window::isShowing)) {
                LockSupport.parkNanos(100_000_000L);
            }
            Arrays.stream(Window.getWindows()).filter(Window::isShowing)
                    .forEach(window -> SwingUtilities.invokeLater(() -> action.accept(window)));
        }).start();
    }

    private static JButton button(Container container, String text) {
        for (Component component : container.getComponents()) {
            JButton button = component instanceof Container ? button((Container) component, text) : null;
            if (component instanceof JButton && text.equals(((JButton) component).getText())) {
                return (JButton) component;
            } else if (button != null) {
                return button;
            }
        }
        return null;
    }
}
