package br.com.zalleto.webextension;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.Gson;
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
            String message = JsonParser.parseString(new String(chunk, UTF_8)).getAsJsonObject().get("message").getAsString();
            replies.add(JsonParser.parseString(message).getAsJsonObject());
        }
        return replies;
    }

    private static String version() throws Exception {
        Properties properties = new Properties();
        properties.load(ApplicationTest.class.getResourceAsStream("/webextension.properties"));
        return properties.getProperty("version");
    }

    private static String start(String input, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path"),
                Application.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        process.getOutputStream().write(input.getBytes());
        process.getOutputStream().close();
        return new String(process.getInputStream().readAllBytes(), UTF_8);
    }

    @Test
    public void binaryModeAnswersEveryRequestOfTheStream() throws Exception {
        List<JsonObject> replies = run(request("versionWebpki"), request("comandoInexistente"), "{nao é json");
        assertEquals(3, replies.size());
        assertEquals(version(), replies.get(0).get("versionWebpki").getAsString());
        assertEquals("Comando inválido ou não informado", replies.get(1).get("exception").getAsString());
        assertFalse(replies.get(2).get("success").getAsBoolean());
    }

    @Test
    public void textModeAnswersBothRequestsAndEnds() throws Exception {
        String line = request(null, "requestId", "%s", "message", request("versionWebpki").toString()) + "\n";
        JsonStreamParser replies = new JsonStreamParser(start(String.format(line + line, 1, 2), "-m", "text"));
        assertEquals(version(), replies.next().getAsJsonObject().get("versionWebpki").getAsString());
        assertEquals(version(), replies.next().getAsJsonObject().get("versionWebpki").getAsString());
        assertFalse(replies.hasNext());
    }

    @Test
    public void parameterModeRunsTheCommandOfTheOptions() throws Exception {
        String reply = start("", "-m", "parameter", "--cmd", "versionWebpki", "--cargoAssinante", "Diretor");
        assertEquals(version(), JsonParser.parseString(reply).getAsJsonObject().get("versionWebpki").getAsString());
    }
}
