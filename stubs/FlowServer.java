// Stand-in do servidor de fluxo de documentos: login com o usuário e a senha dados na partida,
// serve os arquivos de uma pasta e guarda nela o que o trâmite recebe.
// Uso: java -cp target/webextension.jar stubs/FlowServer.java PORTA PASTA USUARIO SENHA
import com.google.gson.*;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;

public class FlowServer {

    public static void main(String[] args) throws Exception {
        Set<String> tokens = new HashSet<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String token = UUID.randomUUID().toString();
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            Path file = Path.of(args[1], path.replace("/arquivos/", ""));
            byte[] reply = null;
            if (path.equals("/login")) {
                JsonObject login = JsonParser.parseString(body).getAsJsonObject();
                if (login.equals(JsonParser.parseString("{\"usuario\":\"" + args[2] + "\",\"senha\":\"" + args[3] + "\"}"))
                        && tokens.add(token)) {
                    reply = ("{\"token\":\"" + token + "\"}").getBytes();
                }
            } else if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", ""))) {
                reply = null;
            } else if (path.equals("/tramite")) {
                JsonObject tramite = JsonParser.parseString(body).getAsJsonObject();
                file = Path.of(args[1], "tramite-" + token);
                Files.write(file, Base64.getDecoder().decode(tramite.remove("arquivo").getAsString()));
                Files.writeString(Path.of(file + ".json"), tramite.toString());
                reply = ("{\"arquivo\":\"" + file + "\"}").getBytes();
            } else {
                reply = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            }
            exchange.sendResponseHeaders(reply == null ? 401 : reply.length == 0 ? 404 : 200, reply == null ? -1 : reply.length);
            exchange.getResponseBody().write(reply == null ? new byte[0] : reply);
            exchange.close();
        });
        server.start();
    }
}
