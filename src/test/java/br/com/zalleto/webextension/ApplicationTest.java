package br.com.zalleto.webextension;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonStreamParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class ApplicationTest {

    public static JsonObject request(String command, Object... fields) {
        JsonObject request = new JsonObject();
        request.addProperty("command", command);
        for (int i = 0; i < fields.length; i += 2) {
            request.add((String) fields[i], new Gson().toJsonTree(fields[i + 1]));
        }
        return request;
    }

    // envia as requisições no modo binário, cada uma em dois pedaços, e devolve as respostas
    public static List<JsonObject> run(Object... requests) throws Exception {
        ByteBuffer input = ByteBuffer.allocate(1 << 24).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < requests.length; i++) {
            String message = requests[i].toString();
            int half = message.length() / 2;
            for (int part = 0; part < 2; part++) {
                byte[] chunk = request(null, "requestId", "r" + i, "message",
                        part == 0 ? message.substring(0, half) : message.substring(half), "more", part == 0)
                        .toString().getBytes(UTF_8);
                input.putInt(chunk.length).put(chunk);
            }
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        new Application(new ByteArrayInputStream(input.array(), 0, input.position()), new PrintStream(output));
        System.setOut(stdout);
        List<JsonObject> replies = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(output.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            byte[] chunk = new byte[buffer.getInt()];
            buffer.get(chunk);
            replies.add(JsonParser.parseString(get(JsonParser.parseString(new String(chunk, UTF_8)), "message"))
                    .getAsJsonObject());
        }
        return replies;
    }

    // valor no caminho separado por pontos, ex.: certificates.0.thumbprint
    public static String get(JsonElement element, String path) {
        for (String key : path.split("\\.")) {
            element = element.isJsonArray() ? element.getAsJsonArray().get(Integer.parseInt(key))
                    : element.getAsJsonObject().get(key);
        }
        return element.getAsString();
    }

    private static String version() throws Exception {
        Properties properties = new Properties();
        properties.load(ApplicationTest.class.getResourceAsStream("/webextension.properties"));
        return properties.getProperty("version");
    }

    private static JsonStreamParser start(String input, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path"),
                Application.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        process.getOutputStream().write(input.getBytes());
        process.getOutputStream().close();
        return new JsonStreamParser(new String(process.getInputStream().readAllBytes(), UTF_8));
    }

    @Test
    public void binaryModeAnswersEveryRequestOfTheStream() throws Exception {
        List<JsonObject> replies = run(request("versionWebpki"), request("comandoInexistente"), "{nao e json");
        assertEquals(3, replies.size());
        assertEquals(version(), get(replies.get(0), "versionWebpki"));
        assertEquals("Comando inválido ou não informado", get(replies.get(1), "exception"));
        assertEquals("false", get(replies.get(2), "success"));
    }

    @Test
    public void textAndParameterModesAnswerAndEnd() throws Exception {
        String line = request(null, "requestId", "%s", "message", request("versionWebpki").toString()) + "\n";
        JsonStreamParser replies = start(String.format(line + line, 1, 2), "-m", "text");
        assertEquals(version(), get(replies.next(), "versionWebpki"));
        assertEquals(version(), get(replies.next(), "versionWebpki"));
        replies = start("", "-m", "parameter", "--cmd", "versionWebpki", "--cargoAssinante", "Diretor");
        assertEquals(version(), get(replies.next(), "versionWebpki"));
    }
}
