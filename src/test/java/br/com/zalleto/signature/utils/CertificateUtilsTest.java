package br.com.zalleto.signature.utils;

import static br.com.zalleto.webextension.ApplicationTest.get;
import static br.com.zalleto.webextension.ApplicationTest.request;
import static br.com.zalleto.webextension.ApplicationTest.run;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertificateUtilsTest {

    // token SoftHSM criado por stubs/softhsm-token.sh
    public static final String PIN = "1234";
    public static final String TOKEN = "CN=Token Teste,O=Zalleto,C=BR";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void tokenIsFoundLoadedListedAndReadByThumbprint() throws Exception {
        List<JsonObject> replies = run(request("listDrivers"), request("initialize"),
                request("listCertificates", "certificatePassword", PIN));
        assertEquals("/usr/lib/softhsm/libsofthsm2.so", get(replies.get(0), "drivers.0"));
        assertEquals("/usr/lib/softhsm/libsofthsm2.so", get(replies.get(1), "drivers.0"));
        assertEquals(TOKEN, get(replies.get(2), "certificates.0.subjectName"));
        JsonObject read = run(request("readCertificate", "thumbprint", get(replies.get(2), "certificates.0.thumbprint"),
                "certificatePassword", PIN)).get(0);
        assertEquals(replies.get(2).getAsJsonArray("certificates").get(0), read.get("certificate"));
    }

    @Test
    public void generatedKeyPairIsReadFromContentAndFile() throws Exception {
        String pkcs12 = get(run(request("generateKeyPair", "keyPairRdn", "CN=Teste,O=Org,C=BR", "keyPairPassword", "x",
                "contentPath", folder.getRoot().getPath())).get(0), "content");
        List<JsonObject> replies = run(request("readCertificate", "certificate", pkcs12, "certificatePassword", "x"),
                request("readCertificate", "certificatePath", new File(folder.getRoot(), "Teste.p12").getPath(),
                        "certificatePassword", "x"),
                request("readCertificate", "certificate", pkcs12, "certificatePassword", "errada"),
                request("generateKeyPair", "keyPairRdn", ""));
        assertEquals("CN=Teste,O=Org,C=BR", get(replies.get(0), "certificate.subjectName"));
        assertEquals(replies.get(0), replies.get(1));
        assertEquals("false", get(replies.get(2), "success"));
        assertEquals("false", get(replies.get(3), "success"));
    }

    @Test
    public void chosenCertificateIsAnsweredAndCancelFails() throws Exception {
        whenShown(dialog -> button(dialog, UIManager.getString("OptionPane.okButtonText")).doClick());
        assertEquals(TOKEN, get(run(request("chooseCertificate", "certificatePassword", PIN)).get(0), "certificate.subjectName"));
        whenShown(Window::dispose);
        assertEquals("false", get(run(request("chooseCertificate", "certificatePassword", PIN)).get(0), "success"));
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

    private static AbstractButton button(Component component, String text) {
        if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
            return (AbstractButton) component;
        }
        return Arrays.stream(((Container) component).getComponents()).map(child -> button(child, text))
                .filter(found -> found != null).findFirst().orElse(null);
    }
}
