package br.com.zalleto.webextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonStreamParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class ApplicationTest {

    /** Monta uma requisição com o comando e os pares campo, valor. */
    public static JsonObject request(String command, Object... fields) {
        JsonObject request = new JsonObject();
        request.addProperty("command", command);
        for (int i = 0; i < fields.length; i += 2) {
            request.add((String) fields[i], new Gson().toJsonTree(fields[i + 1]));
        }
        return request;
    }

    /** Envia as requisições no modo binário, cada uma em dois pedaços, e devolve as respostas. */
    public static List<JsonObject> run(Object... requests) throws IOException {
        ByteArrayOutputStream input = new ByteArrayOutputStream();
        for (int i = 0; i < requests.length; i++) {
            String message = requests[i].toString();
            int half = message.length() / 2;
            frame(input, "r" + i, message.substring(0, half), true);
            frame(input, "r" + i, message.substring(half), false);
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        try {
            new Application(new ByteArrayInputStream(input.toByteArray()), new PrintStream(output));
        } finally {
            System.setOut(stdout);
        }
        List<JsonObject> replies = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(output.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            byte[] chunk = new byte[buffer.getInt()];
            buffer.get(chunk);
            String message = JsonParser.parseString(new String(chunk, StandardCharsets.UTF_8))
                    .getAsJsonObject().get("message").getAsString();
            replies.add(JsonParser.parseString(message).getAsJsonObject());
        }
        return replies;
    }

    private static void frame(ByteArrayOutputStream input, String requestId, String message, boolean more) {
        JsonObject chunk = new JsonObject();
        chunk.addProperty("requestId", requestId);
        chunk.addProperty("message", message);
        chunk.addProperty("more", more);
        byte[] bytes = chunk.toString().getBytes(StandardCharsets.UTF_8);
        input.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.length).array());
        input.writeBytes(bytes);
    }

    private static String version() throws IOException {
        Properties properties = new Properties();
        properties.load(ApplicationTest.class.getResourceAsStream("/webextension.properties"));
        return properties.getProperty("version");
    }

    private static String start(String input, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path"),
                Application.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor());
        return output;
    }

    @Test
    public void binaryModeAnswersEveryRequestOfTheStream() throws Exception {
        List<JsonObject> replies = run(request("versionWebpki"), request("comandoInexistente"), "{nao é json");
        assertEquals(3, replies.size());
        assertEquals(version(), replies.get(0).get("versionWebpki").getAsString());
        assertFalse(replies.get(1).get("success").getAsBoolean());
        assertEquals("Comando inválido ou não informado", replies.get(1).get("exception").getAsString());
        assertFalse(replies.get(2).get("success").getAsBoolean());
    }

    @Test
    public void textModeAnswersBothRequestsAndEnds() throws Exception {
        String line = "{\"requestId\":\"%s\",\"message\":\"{\\\"requestId\\\":\\\"%s\\\",\\\"command\\\":\\\"versionWebpki\\\"}\",\"more\":false}\n";
        JsonStreamParser replies = new JsonStreamParser(start(String.format(line + line, 1, 1, 2, 2), "-m", "text"));
        assertEquals("1", replies.next().getAsJsonObject().get("requestId").getAsString());
        assertEquals(version(), replies.next().getAsJsonObject().get("versionWebpki").getAsString());
        assertFalse(replies.hasNext());
    }

    @Test
    public void parameterModeRunsTheCommandOfTheOptions() throws Exception {
        JsonObject reply = JsonParser.parseString(start("", "-m", "parameter", "--cmd", "versionWebpki",
                "--cargoAssinante", "Diretor")).getAsJsonObject();
        assertEquals(version(), reply.get("versionWebpki").getAsString());
    }
}
