/*
 * Drives the Application end to end through its binary, text and parameter modes, and checks the
 * JSON replies for certificates, key pairs, data, XML and PDF signing, and a document flow against
 * a local HTTP server. Most tests go through run, which packs requests into a length-prefixed
 * binary stream, feeds it to a new Application and unpacks the replies in order. The key pair made
 * once in generateKeyPair is shared through signed, so every signing test depends on that setup.
 * The token tests need a SoftHSM token opened with password 1234, and chooseCertificate needs a
 * display that can focus a window.
 */
package br.com.zalleto.webextension;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.google.gson.*;

import java.awt.*;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.file.*;
import java.security.cert.CertificateFactory;
import java.util.*;
import java.util.List;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.*;
import org.junit.*;
import org.w3c.dom.*;

public class ApplicationTest {

    /**
     * Subject expected on the certificate of the hardware token; the token tests compare replies
     * against it.
     */
    private static final String TOKEN = "CN=Token Teste,O=Zalleto,C=BR";
    /**
     * Content field of the generateKeyPair reply, which signed sends as certificate with the
     * password x.
     */
    private static String pkcs12;
    /**
     * Temporary folder given as contentPath to generateKeyPair; keyPairIsGeneratedReadAndSigns
     * reads Teste.p12 from it.
     */
    private static Path keys;

    @BeforeClass
    public static void generateKeyPair() throws Exception {
        keys = Files.createTempDirectory("par");
        // A single generateKeyPair request goes through the binary mode, and the content of its
        // only reply becomes the shared certificate.
        pkcs12 = get(run(request("generateKeyPair", "keyPairRdn", "CN=Teste,O=Org,C=BR", "keyPairPassword", "x",
                "contentPath", keys.toString())).get(0), "content");
    }

    /**
     * Builds a request from alternating name and value arguments, e.g. request("x", "a", 1) gives
     * {"command":"x","a":1}. Values go through Gson, so lists become JSON arrays. An odd number of
     * arguments makes fields[i + 1] read past the array and throw.
     */
    private static JsonObject request(String command, Object... fields) {
        JsonObject request = new JsonObject();
        request.addProperty("command", command);
        for (int i = 0; i < fields.length; i += 2) {
            request.add((String) fields[i], new Gson().toJsonTree(fields[i + 1]));
        }
        return request;
    }

    /**
     * Same as request, plus the shared generated certificate and its password, so it only works
     * after generateKeyPair has run.
     */
    private static JsonObject signed(String command, Object... fields) {
        JsonObject request = request(command, fields);
        request.addProperty("certificate", pkcs12);
        request.addProperty("certificatePassword", "x");
        return request;
    }

    // modo binário, cada requisição em dois pedaços
    private static List<JsonObject> run(Object... requests) throws Exception {
        // Each frame is a 4-byte little-endian length followed by that many UTF-8 bytes of a chunk
        // object. The 16 MiB buffer has to hold the whole input, or put overflows.
        ByteBuffer input = ByteBuffer.allocate(1 << 24).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < requests.length; i++) {
            String message = requests[i].toString();
            // Every message is split after its ninth character, e.g. {"command goes first with
            // more true and the rest follows with more false, both under requestId r plus the
            // request index. A message shorter than nine characters makes substring throw.
            for (int part = 0; part < 2; part++) {
                byte[] chunk = request(null, "requestId", "r" + i, "message", part == 0 ? message.substring(0, 9)
                        : message.substring(9), "more", part == 0).toString().getBytes(UTF_8);
                input.putInt(chunk.length).put(chunk);
            }
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Replies are read from output right after the constructor returns, so this relies on the
        // Application handling the whole stream inside it.
        new Application(new ByteArrayInputStream(input.array(), 0, input.position()), new PrintStream(output));
        // Puts back the original System.out, so any redirection made during the run doesn't reach
        // later tests.
        System.setOut(stdout);
        List<JsonObject> replies = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(output.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // Reply frames use the same length prefix, and the message field of each chunk holds the
        // reply JSON as a string, which is parsed a second time. Each frame is taken as a whole
        // reply without reading more, and replies keep stream order, so tests index them by
        // request position.
        while (buffer.hasRemaining()) {
            byte[] chunk = new byte[buffer.getInt()];
            buffer.get(chunk);
            replies.add(JsonParser.parseString(get(JsonParser.parseString(new String(chunk, UTF_8)), "message"))
                    .getAsJsonObject());
        }
        return replies;
    }

    /**
     * Follows a dot-separated path where a step on an array is an index, e.g.
     * certificates.0.subjectName reads the subject of the first certificate. A missing key gives
     * null, and the next step or getAsString then throws.
     */
    private static String get(JsonElement element, String path) {
        for (String key : path.split("\\.")) {
            element = element.isJsonArray() ? element.getAsJsonArray().get(Integer.parseInt(key))
                    : element.getAsJsonObject().get(key);
        }
        return element.getAsString();
    }

    private static Process start(String... args) throws Exception {
        // Starts another JVM with this test's classpath so it can run Application or a single-file
        // source program. Its stderr is discarded, so the tests see only stdout.
        List<String> command = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * One stream carries a valid command, an unknown command and text that isn't JSON, and each
     * still gets a reply in its position. The flow password segredo must not reach logContent.txt
     * in the working directory.
     */
    @Test
    public void binaryModeAnswersEveryRequestOfTheStream() throws Exception {
        List<JsonObject> replies = run(request("versionWebpki", "contentUrl", "homolocagao", "passwordFlow", "segredo"),
                request("comandoInexistente"), "{nao e json");
        assertEquals("1.0.0", get(replies.get(0), "versionWebpki"));
        assertFalse(Files.readString(Path.of(System.getProperty("user.dir") + "\\logContent.txt")).contains("segredo"));
        assertEquals("Comando inválido ou não informado", get(replies.get(1), "exception"));
        assertEquals("false", get(replies.get(2), "success"));
    }

    @Test
    public void textAndParameterModesAnswerAndEnd() throws Exception {
        Process text = start(Application.class.getName(), "-m", "text");
        // The requestId %s is a format slot, so the doubled line becomes two requests with ids 1
        // and 2. Closing stdin afterwards ends the input.
        String line = request(null, "requestId", "%s", "message", request("versionWebpki").toString()) + "\n";
        text.getOutputStream().write(String.format(line + line, 1, 2).getBytes());
        text.getOutputStream().close();
        // Text mode replies are read as bare JSON values one after another, without the length
        // prefix or message wrapper of binary mode.
        JsonStreamParser replies = new JsonStreamParser(new InputStreamReader(text.getInputStream(), UTF_8));
        assertEquals("1.0.0", get(replies.next(), "versionWebpki"));
        assertEquals("1.0.0", get(replies.next(), "versionWebpki"));
        // Parameter mode takes the command and its fields as --name value arguments and gets no
        // input on stdin.
        replies = new JsonStreamParser(new InputStreamReader(start(Application.class.getName(), "-m", "parameter",
                "--cmd", "versionWebpki", "--cargoAssinante", "Diretor").getInputStream(), UTF_8));
        assertEquals("1.0.0", get(replies.next(), "versionWebpki"));
    }

    /**
     * Needs a SoftHSM module at the path checked below, holding a token whose certificate subject
     * is TOKEN. initialize must report the same drivers as listDrivers.
     */
    @Test
    public void tokenIsFoundListedAndReadByThumbprint() throws Exception {
        List<JsonObject> replies = run(request("listDrivers"), request("initialize"),
                request("listCertificates", "certificatePassword", "1234"));
        assertEquals("/usr/lib/softhsm/libsofthsm2.so", get(replies.get(0), "drivers.0"));
        assertEquals(replies.get(0).get("drivers"), replies.get(1).get("drivers"));
        assertEquals(TOKEN, get(replies.get(2), "certificates.0.subjectName"));
        String thumbprint = get(replies.get(2), "certificates.0.thumbprint");
        // The thumbprint from the listing must find the same certificate again through
        // readCertificate.
        assertEquals(thumbprint, get(run(request("readCertificate", "thumbprint", thumbprint, "certificatePassword",
                "1234")).get(0), "certificate.thumbprint"));
    }

    @Test
    public void keyPairIsGeneratedReadAndSigns() throws Exception {
        // The file name is expected to come from the CN Teste given to generateKeyPair.
        List<JsonObject> replies = run(request("readCertificate", "certificatePath", keys + "/Teste.p12",
                "certificatePassword", "x"), signed("signData", "content", "YQ=="));
        assertEquals("CN=Teste,O=Org,C=BR", get(replies.get(0), "certificate.subjectName"));
        String signature = get(replies.get(1), "content");
        // The same signature is checked against the signed content and against different content.
        // Only the first may be valid, and it must report the signer's subject.
        replies = run(request("validateSignature", "signature", signature, "content", "YQ=="),
                request("validateSignature", "signature", signature, "content", "Yg=="));
        assertEquals("trueCN=Teste,O=Org,C=BR", get(replies.get(0), "valid") + get(replies.get(0), "certificate.subjectName"));
        assertEquals("false", get(replies.get(1), "valid"));
    }

    @Test
    public void chosenCertificateIsAnswered() throws Exception {
        // A background thread waits until any AWT window in this JVM has focus, taken to be the
        // dialog opened by chooseCertificate. It then presses Enter to accept the selected entry,
        // which must be the token certificate.
        Executors.newSingleThreadExecutor().submit(() -> {
            while (Arrays.stream(Window.getWindows()).noneMatch(Window::isFocused)) {
                Thread.onSpinWait();
            }
            Robot robot = new Robot();
            robot.keyPress(KeyEvent.VK_ENTER);
            robot.keyRelease(KeyEvent.VK_ENTER);
            return null;
        });
        assertEquals(TOKEN, get(run(request("chooseCertificate", "certificatePassword", "1234")).get(0),
                "certificate.subjectName"));
    }

    @Test
    public void xmlElementsGetValidSignatures() throws Exception {
        // Two NFe elements each hold an infNFe with its own Id, so signing by element name must
        // add one signature per element.
        String xml = base64("<lote><NFe><infNFe Id=\"A\"/></NFe><NFe><infNFe Id=\"B\"/></NFe></lote>".getBytes());
        List<JsonObject> replies = run(signed("signXmlElement", "content", xml, "xmlElements", List.of("infNFe")),
                signed("readCertificate"));
        // The public key comes from readCertificate on the same shared certificate, so each
        // signature is checked against that key alone.
        KeySelector key = KeySelector.singletonKeySelector(CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode(get(replies.get(1), "certificate.content")))).getPublicKey());
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness lets getElementsByTagNameNS find the Signature elements under the
        // XML Signature namespace.
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(
                Base64.getDecoder().decode(get(replies.get(0), "content"))));
        NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        assertEquals(2, signatures.getLength());
        // An EC key pair made without a file path is sent as certificate with no password or
        // element names, and the request only has to succeed.
        String ec = get(run(request("generateKeyPair", "keyPairAlgorithm", "EC", "keyPairSize", "256", "keyPairRdn",
                "CN=EC")).get(0), "content");
        assertEquals("true", get(run(request("signXmlElement", "content", xml, "certificate", ec)).get(0), "success"));
        for (int i = 0; i < 2; i++) {
            ((Element) document.getElementsByTagName("infNFe").item(i)).setIdAttribute("Id", true);
            // Each signature must sit inside its NFe, next to the infNFe it signs.
            assertEquals("NFe", signatures.item(i).getParentNode().getNodeName());
            DOMValidateContext context = new DOMValidateContext(key, signatures.item(i));
            assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
        }
    }

    /**
     * Builds an empty two-page PDF in memory, so the stamp can go on page 2 and the flow server
     * has a document to serve.
     */
    private static byte[] pdf() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        PDDocument document = new PDDocument();
        document.addPage(new PDPage());
        document.addPage(new PDPage());
        document.save(pdf);
        return pdf.toByteArray();
    }

    @Test
    public void pdfIsSignedWithStampAndItsSignaturesVerified() throws Exception {
        ByteArrayOutputStream logo = new ByteArrayOutputStream();
        // An 8x8 image with nothing drawn on it is enough as the stamp logo.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", logo);
        // Signs with a visible stamp on page 2 at the given positions, using a name and reason
        // that openPdfSignature must then read back.
        String signedPdf = get(run(signed("signPdf", "content", base64(pdf()), "pdfName", "Fulano", "pdfReason", "Teste",
                "pdfStamp", true, "pdfStampPage", 2, "pdfStampPositions", List.of(10, 10, 200, 50),
                "signLogo", base64(logo.toByteArray()))).get(0), "content");
        // The signed PDF is checked twice: its signatures are listed with name, reason and
        // validity, and the document is validated as PAdES.
        List<JsonObject> replies = run(request("openPdfSignature", "content", signedPdf),
                request("validateSignature", "pades", true, "content", signedPdf));
        assertEquals("Fulano Teste true", get(replies.get(0), "signatures.0.name") + " "
                + get(replies.get(0), "signatures.0.reason") + " " + get(replies.get(0), "signatures.0.valid"));
        assertEquals("true", get(replies.get(1), "valid"));
    }

    @Test
    public void flowDocumentIsDownloadedSignedAndSent() throws Exception {
        Path dir = Files.createTempDirectory("fluxo");
        Files.write(dir.resolve("doc.pdf"), pdf());
        // Binding port 0 picks a free port, which is closed again so the server process can take
        // it.
        ServerSocket free = new ServerSocket(0);
        free.close();
        // Runs FlowServer as a single-file source program on that port, serving from and storing
        // into dir, and accepting only user ana with password segredo.
        Process server = start("stubs/FlowServer.java", "" + free.getLocalPort(), dir.toString(), "ana", "segredo");
        String url = "http://127.0.0.1:" + free.getLocalPort();
        // signPdf has to log in, get its content from contentUrl and send the result with
        // cargoAssinante to tramiteUrl, as checked at the end.
        JsonObject request = signed("signPdf", "loginUrl", url + "/login", "userFlow", "ana", "passwordFlow", "segredo",
                "contentUrl", url + "/arquivos/doc.pdf", "tramiteUrl", url + "/tramite", "cargoAssinante", "Diretor");
        JsonObject reply = run(request).get(0);
        // Waits about 10 seconds at most, keeping the last reply whether or not it succeeded.
        for (int tries = 0; tries < 100 && reply.has("exception"); tries++) { // até o servidor subir
            Thread.sleep(100);
            reply = run(request).get(0);
        }
        // A wrong flow password has to make the whole request report success false.
        request.addProperty("passwordFlow", "x");
        assertEquals("false", get(run(request).get(0), "success"));
        server.destroy();
        // The server stores each tramite as a file plus a .json with the remaining fields. The
        // first .json found therefore leads to the stored PDF once its suffix is dropped, and that
        // PDF must match the content of the successful reply byte for byte.
        Path stored = Files.list(dir).filter(file -> file.toString().endsWith(".json")).findFirst().get();
        assertEquals("Diretor", get(JsonParser.parseString(Files.readString(stored)), "cargoAssinante"));
        assertEquals(get(reply, "content"), base64(Files.readAllBytes(Path.of(stored.toString().replace(".json", "")))));
    }
}
