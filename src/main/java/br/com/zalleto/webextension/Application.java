/*
 * Runs a signing helper that is either driven by command-line options or fed JSON commands over
 * standard input, and answers with JSON on standard output. main parses the options and picks a
 * Mode: PARAMETER builds one CommandMessage from the options in startCLI, while BINARY and TEXT go
 * through startPiped. In the piped path, an RxJava source reads frames on an IO thread, and
 * processPipedMessage joins MessageChunk parts per requestId in messagesChunks. It then
 * deserializes the CommandMessage, runs it through executeCommand and replies through sendMessage,
 * which splits large binary replies back into chunks. The mode field and the shared chunk map tie
 * reading, reassembly and writing together, so mode must be settled before any message is read or
 * sent.
 */
package br.com.zalleto.webextension;

import br.com.zalleto.signature.utils.DTO.ResultDTO;
import br.com.zalleto.signature.utils.enums.CommandType;
import br.com.zalleto.signature.utils.model.CommandMessage;
import br.com.zalleto.webextension.model.CommandTypeSerializer;
import br.com.zalleto.webextension.model.MessageChunk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import rx.Observable;
import rx.Observer;
import rx.observables.ConnectableObservable;
import rx.schedulers.Schedulers;

/**
 * Holds the parsed options, the active Mode and the state shared by the piped reader and writer;
 * one instance serves a whole process run.
 */
public class Application {

    /**
     * Whitelist of command strings accepted through --cmd in parameter mode; startCLI prints usage
     * and exits when the given command is not in it.
     */
    private static final List<String> COMMAND_LINE_AVAILABLE = new ArrayList<>(Arrays.asList(
            CommandType.CHOOSE_CERTIFICATE.getCommandString(),
            CommandType.GENERATE_KEY_PAIR.getCommandString(),
            CommandType.INITIALIZE.getCommandString(),
            CommandType.LIST_CERTIFICATES.getCommandString(),
            CommandType.LIST_DRIVERS.getCommandString(),
            CommandType.OPEN_PDF_SIGNATURE.getCommandString(),
            CommandType.READ_CERTIFICATE.getCommandString(),
            CommandType.SIGN_DATA.getCommandString(),
            CommandType.SIGN_PDF.getCommandString(),
            CommandType.SIGN_XML_ELEMENT.getCommandString(),
            CommandType.VALIDATE_SIGNATURE.getCommandString(),
            CommandType.VERSION_WEBPKI.getCommandString()));

    /**
     * Set to BINARY by the base constructor and possibly replaced by main from the -m option;
     * readMessage and sendMessage both branch on it, so it must not change while messages are in
     * flight.
     */
    private Mode mode;
    private Options options;
    private CommandLine commandLine;
    /**
     * Gson configured in the constructor; used both to decode incoming chunks and commands and to
     * encode every reply.
     */
    private Gson serializer = null;
    /**
     * Set when the input stream completes or fails; startPiped polls it to know when to return.
     */
    private AtomicBoolean interrupt = null;
    /**
     * Reassembly buffer keyed by requestId: each chunk's text is appended until a chunk with
     * more=false arrives. In binary mode sendMessage removes the entry once the reply is written.
     */
    private Map<String, String> messagesChunks = null;
    /**
     * Created lazily on the first text-mode read and reused afterwards, so buffered bytes are not
     * lost between lines.
     */
    private BufferedReader reader = null;

    /**
     * Builds the shared state. Any exception here is written to logErro.txt in the working
     * directory instead of being rethrown, which leaves the fields that were not yet set as null.
     */
    public Application() throws IOException {
        try {
            this.mode = Mode.BINARY;
            // The CommandType adapter controls how command names map to the enum, and disabling
            // HTML escaping keeps characters such as < and & literal in XML or URL payloads.
            this.serializer = new GsonBuilder()
                    .registerTypeAdapter(CommandType.class, new CommandTypeSerializer())
                    .disableHtmlEscaping()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                    .create();
            this.messagesChunks = new HashMap<>();
            this.interrupt = new AtomicBoolean(false);
        } catch (Exception ex) {
            saveLog(ex.getMessage(), System.getProperty("user.dir") + "\\logErro.txt");
        }
    }

    /**
     * Redirects the process-wide System.in and System.out to the given streams and starts the
     * piped loop right away. The constructor does not return until input ends and interrupt is
     * set, and it keeps the default BINARY mode.
     */
    public Application(InputStream inputStream, PrintStream printStream) throws IOException {
        this();
        System.setIn(inputStream);
        System.setOut(printStream);
        startPiped(this);
    }

    /**
     * Registers the options and parses args. A ParseException prints usage with the parser's
     * message, and printUsage ends the process, so commandLine is never left null for main.
     */
    public Application(String[] args) throws IOException {
        this();
        try {
            initializeOptions();
            this.commandLine = new DefaultParser().parse(options, args);

        } catch (ParseException pex) {
            printUsage(pex.getMessage());
        }
    }

    /**
     * Dispatch order matters: --warmup exits first and --version-webpki prints only the version.
     * Otherwise help, then mode, then the chosen input path, all before the final exit.
     */
    public static void main(String[] args) throws IOException {
        Application app = new Application(args);
        if (app.commandLine.hasOption(CommandLineOption.WARMUP.longOpt)) {
            // Touching the Helvetica descriptor makes PDFBox do its font setup once. Any failure
            // is ignored because warm-up is best effort and always ends with exit 0.
            try {
                PDType1Font.HELVETICA.getFontDescriptor(); // força o PDFBox a popular o cache de fontes
            } catch (Throwable ignored) { }
            System.exit(0);
        }
        if (app.commandLine.hasOption(CommandLineOption.VERSION_WEBPKI.longOpt)) {
            // Writes the bare version string with no framing, using the platform default charset,
            // unlike the UTF-8 JSON replies.
            System.out.write(webpkiVersion().getBytes());
            System.out.flush();
        } else {
            // imprime a mensagem de ajuda
            if (app.commandLine.hasOption(CommandLineOption.HELP.shortOpt)
                    || (app.commandLine.hasOption(CommandLineOption.HELP.longOpt))) {
                // printUsage calls System.exit, so -h ends the run before any mode handling.
                app.printUsage();
            }
            if (app.commandLine.hasOption(CommandLineOption.MODE.shortOpt)
                    || (app.commandLine.hasOption(CommandLineOption.MODE.longOpt))) {
                // Reads the value by its short name with "binary" as the default. Mode.parser also
                // maps any unknown text to BINARY, so a typo like "-m txt" silently selects binary
                // framing.
                app.mode = Mode.parser(app.commandLine.getOptionValue(CommandLineOption.MODE.shortOpt,
                        Mode.BINARY.command));
            }
            if (Mode.PARAMETER.equals(app.mode)) {
                startCLI(app);
            } else {
                startPiped(app);
            }
        }
        System.exit(0);
    }

    /**
     * Connects the reader source to a processing observer and then blocks the calling thread.
     * Messages are handled one at a time on the computation scheduler, while reading stays on an
     * IO thread.
     */
    private static void startPiped(Application app) {
        ConnectableObservable<String> observable = app.getObservable();
        // The true flag delays errors, so messages already queued before a read failure are still
        // processed before onError runs.
        observable.observeOn(Schedulers.computation(), true)
                .subscribe(new Observer<String>() {
                    @Override
                    public void onNext(String content) {
                        try {
                            // IOException from writing a reply is rethrown unchecked, which sends
                            // the stream into onError and so ends the loop.
                            app.processPipedMessage(content);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    @Override
                    public void onCompleted() {
                        app.interrupt.set(true);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        app.interrupt.set(true);
                    }
                });

        // publish() does not subscribe to the source until connect, so no input is read before the
        // processing observer above is attached.
        observable.connect();

        // Polls once a second instead of joining a thread; the process exits only after a terminal
        // event flips interrupt or this thread is interrupted.
        while (!app.interrupt.get()) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException ex) {
                break;
            }
        }
    }

    /**
     * Builds one CommandMessage from option values and writes a single reply without chunk
     * framing, since the mode here is PARAMETER. Options left out arrive as null, or as an empty
     * list or zero for the list and size values.
     */
    private static void startCLI(Application app) throws IOException {
        String command = null;
        if (app.commandLine.hasOption(CommandLineOption.COMMAND.longOpt)) {
            command = app.commandLine.getOptionValue(CommandLineOption.COMMAND.longOpt);
            // An unlisted command never reaches execution, because printUsage terminates the
            // process.
            if (!COMMAND_LINE_AVAILABLE.contains(command)) {
                app.printUsage("Comandos disponíveis por linha de comando " + COMMAND_LINE_AVAILABLE);
            }
        }
        List<String> elements = null;
        if (app.commandLine.hasOption(CommandLineOption.ELEMENTS.longOpt)) {
            elements = Arrays.asList(app.commandLine.getOptionValues(CommandLineOption.ELEMENTS.longOpt));
        }
        String signatureElement = app.commandLine.getOptionValue(CommandLineOption.SIGNATURE_ELEMENT.longOpt);
        String certificateContent = app.commandLine.getOptionValue(CommandLineOption.CERTIFICATE.longOpt);
        String certificatePath = app.commandLine.getOptionValue(CommandLineOption.CERTIFICATE_PATH.longOpt);
        String certificatePassword = app.commandLine.getOptionValue(CommandLineOption.CERTIFICATE_PASSWORD.longOpt);
        String keyPairAlgorithm = app.commandLine.getOptionValue(CommandLineOption.KEYPAIR_ALGORITHM.longOpt);
        String keyPairSize = app.commandLine.getOptionValue(CommandLineOption.KEYPAIR_SIZE.longOpt);
        String keyPairRDN = app.commandLine.getOptionValue(CommandLineOption.KEYPAIR_RDN.longOpt);
        String keyPairPassword = app.commandLine.getOptionValue(CommandLineOption.KEYPAIR_PASSWORD.longOpt);
        String keyPairExpire = app.commandLine.getOptionValue(CommandLineOption.KEYPAIR_EXPIRES.longOpt);
        String pdfName = app.commandLine.getOptionValue(CommandLineOption.PDF_NAME.longOpt);
        String pdfContactInfo = app.commandLine.getOptionValue(CommandLineOption.PDF_CONTACT_INFO.longOpt);
        String pdfLocation = app.commandLine.getOptionValue(CommandLineOption.PDF_LOCATION.longOpt);
        String pdfReason = app.commandLine.getOptionValue(CommandLineOption.PDF_REASON.longOpt);
        String pdfIssuer = app.commandLine.getOptionValue(CommandLineOption.PDF_ISSUER.longOpt);
        // Stamp visibility depends only on whether --pdf-stamp is present; the value the option
        // requires is never read.
        boolean pdfStampVisible = app.commandLine.hasOption(CommandLineOption.PDF_STAMP.longOpt);
        String pdfStampPage = app.commandLine.getOptionValue(CommandLineOption.PDF_STAMP_PAGE.longOpt);
        double pdfWidth;
        double pdfHeight;
        // Both sizes default to "0" when absent. A bad value in either one resets both:
        // --pdf-width 595 --pdf-heigth abc ends with width 0 and height 0, not 595 and 0.
        try {
            pdfWidth = Double.parseDouble(app.commandLine.getOptionValue(CommandLineOption.PDF_WIDTH.longOpt, "0"));
            pdfHeight = Double.parseDouble(app.commandLine.getOptionValue(CommandLineOption.PDF_HEIGTH.longOpt, "0"));
        } catch (Exception ex) {
            pdfWidth = 0;
            pdfHeight = 0;
        }
        List<String> pdfStampPositions = null;
        if (app.commandLine.hasOption(CommandLineOption.PDF_STAMP_POSITION.longOpt)) {
            // --pdf-stamp-pos takes exactly four values, which the option help names as x y w h,
            // and they are passed in that order.
            pdfStampPositions = Arrays.asList(
                    app.commandLine.getOptionValues(CommandLineOption.PDF_STAMP_POSITION.longOpt));
        }
        CommandMessage commandMessage = new CommandMessage.Builder()
                .withCommand(CommandType.parse(command))
                .withCertificate(certificateContent, certificatePath, certificatePassword)
                .withKeyPair(keyPairAlgorithm, keyPairSize, keyPairRDN, keyPairPassword,
                        keyPairExpire)
                .withPdf(pdfName, pdfContactInfo, pdfLocation, pdfReason, pdfIssuer,
                        pdfStampVisible, pdfStampPage, pdfStampPositions, pdfWidth,
                        pdfHeight)
                .withContent(app.commandLine.getOptionValue(CommandLineOption.CONTENT.longOpt))
                .withContentURL(app.commandLine.getOptionValue(CommandLineOption.CONTENT_URL.longOpt))
                .withLoginURL(app.commandLine.getOptionValue(CommandLineOption.LOGIN_URL.longOpt))
                .withUserFlow(app.commandLine.getOptionValue(CommandLineOption.USER_FLOW.longOpt))
                .withPasswordFlow(app.commandLine.getOptionValue(CommandLineOption.PASSWORD_FLOW.longOpt))
                .withTipoAssinante(app.commandLine.getOptionValue(CommandLineOption.TIPO_ASSINANTE.longOpt))
                .withCargoAssinante(app.commandLine.getOptionValue(CommandLineOption.CARGO_ASSINANTE.longOpt))
                .withTramiteURL(app.commandLine.getOptionValue(CommandLineOption.TRAMITE_URL.longOpt))
                .withContentPath(app.commandLine.getOptionValue(CommandLineOption.PATH.longOpt))
                .withThumbprint(app.commandLine.getOptionValue(CommandLineOption.THUMBPRINT.longOpt))
                .withSignature(app.commandLine.getOptionValue(CommandLineOption.SIGNATURE.longOpt))
                .withXmlElements(elements)
                .withXmlCanonicalization(app.commandLine.getOptionValue(
                        CommandLineOption.CANONICALIZATION.longOpt))
                .withSignatureElement(signatureElement)
                .withAnaliseSIA(app.commandLine.getOptionValue(CommandLineOption.ANALISE_SIA.longOpt))
                .withAnaliseSIAFile(app.commandLine.getOptionValue(CommandLineOption.ANALISE_SIA_FILE.longOpt))
                .withPades(app.commandLine.getOptionValue(CommandLineOption.PADES.longOpt))
                .withSignLogo(app.commandLine.getOptionValue(CommandLineOption.SIGN_LOGO.longOpt))
                .build();
        // The raw command string goes along with the message so that executeCommand can answer the
        // version query without running the command.
        app.sendMessage(executeCommand(commandMessage, command));
    }

    /**
     * Handles one framed input. It appends the chunk to its request's buffer and, on the last
     * chunk, decodes the whole text as a CommandMessage, executes it and replies. Only
     * JsonSyntaxException becomes an error reply; other runtime exceptions escape into the Rx
     * pipeline.
     */
    private void processPipedMessage(String content) throws IOException {
        MessageChunk messageChunk = null;
        try {
            messageChunk = serializer.fromJson(content, MessageChunk.class);
            // The first chunk of a request stores its text, and later ones are appended in arrival
            // order. Parts "{\"a\":" then "1}" rebuild "{\"a\":1}".
            if (messagesChunks.containsKey(messageChunk.getRequestId())) {
                messagesChunks.merge(messageChunk.getRequestId(), messageChunk.getMessage(), String::concat);
            } else {
                messagesChunks.put(messageChunk.getRequestId(), messageChunk.getMessage());
            }
            if (!messageChunk.isMore()) {
                String message = messagesChunks.get(messageChunk.getRequestId());
                // Messages containing this marker are logged to logContent.txt in the working
                // directory, after the certificate, password and content fields are removed from
                // the copy written. The file is overwritten on each such message.
                if (message.contains("homolocagao")) {
                    JsonObject log = serializer.fromJson(message, JsonObject.class);
                    List.of("certificate", "certificatePassword", "keyPairPassword", "passwordFlow", "content")
                            .forEach(log::remove);
                    saveLog(log.toString(), System.getProperty("user.dir") + "\\logContent.txt");
                }
                CommandMessage commandMessage = serializer.fromJson(message, CommandMessage.class);
                // commandName reads "command" again from the raw JSON, because executeCommand
                // compares the raw string, not the parsed enum.
                sendMessage(executeCommand(commandMessage, commandName(message)));
            }
        } catch (JsonSyntaxException ex) {
            try {
                // The error reply carries the requestId only if the chunk envelope itself parsed.
                // A malformed command body still echoes the id, but a malformed envelope replies
                // with a null id.
                ResultDTO result = new ResultDTO(messageChunk != null ? messageChunk.getRequestId() : null, false);
                result.setException(ex.getMessage());
                sendMessage(result);
            } catch (IOException e1) {
            }
        }
    }

    /**
     * Returns one complete message. In binary mode that is a 4-byte little-endian length followed
     * by that many UTF-8 bytes; in text mode it is one line. Both modes signal end of input with
     * InterruptedIOException, which getObservable turns into the stream's terminal events.
     */
    private String readMessage() throws IOException {
        if (this.mode.equals(Mode.BINARY)) {
            byte[] messageBytes = new byte[4];
            // The header array is new for each call, so at end of input the unread bytes stay
            // zero, the size decodes to 0 and the read is treated as a closed channel.
            System.in.readNBytes(messageBytes, 0, 4);
            int size = getInt(messageBytes);
            if (size == 0) {
                throw new InterruptedIOException("Comunication interrupted");
            }
            if (size < 0) {
                throw new IOException("Invalid message size: " + size);
            }
            // The initial capacity is capped at 8 KiB so that a huge declared size does not
            // reserve memory up front; the buffer grows as data actually arrives.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(size, 8192));
            byte[] chunk = new byte[8192];
            // a leitura pode retornar menos bytes que o solicitado
            int read = 0;
            while (read < size) {
                // Never asks for more than is left of this message, so the next message's header
                // is not consumed. If the stream ends early, the partial body is returned as it
                // stands.
                int count = System.in.read(chunk, 0, Math.min(chunk.length, size - read));
                if (count < 0) {
                    break;
                }
                buffer.write(chunk, 0, count);
                read += count;
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
        if (reader == null) {
            reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        }
        String line = reader.readLine();
        if (line == null) {
            throw new InterruptedIOException("Comunication interrupted");
        }
        return line;
    }

    /**
     * Serializes the result and writes it. In binary mode the JSON is split into MessageChunk
     * envelopes, each preceded by its own 4-byte little-endian UTF-8 length; text and parameter
     * modes write the JSON as is, with no length or newline.
     */
    private void sendMessage(ResultDTO result) throws IOException {
        String jsonResult = serializer.toJson(result);
        if (this.mode.equals(Mode.BINARY)) {
            messagesChunks.remove(result.getRequestId());
            // Slices are measured in UTF-16 chars, not bytes. A 2,000,000-char reply gives
            // ceil(2,000,000 / 921,600) = 3 chunks: 0..921,600, 921,600..1,843,200 and
            // 1,843,200..2,000,000, with more=true on the first two.
            int chunkSize = 900 * 1024;
            int chunkCount = (int) Math.ceil((double) jsonResult.length() / chunkSize);
            for (int i = 0; i < chunkCount; i++) {
                MessageChunk messageChunk = new MessageChunk();
                messageChunk.setRequestId(result.getRequestId());
                messageChunk.setMessage(jsonResult.substring(
                        i * chunkSize, Math.min(jsonResult.length(), (i + 1) * chunkSize)));
                messageChunk.setMore(chunkCount > (i + 1));
                String message = serializer.toJson(messageChunk);
                // The length prefix counts the UTF-8 bytes of the serialized envelope, which can
                // exceed its char count when the text has non-ASCII characters.
                System.out.write(getBytes(message.getBytes(StandardCharsets.UTF_8).length));
                System.out.write(message.getBytes(StandardCharsets.UTF_8));
                // Flushing after each chunk makes every frame reach the reader complete before the
                // next one is built.
                System.out.flush();
            }
        } else {
            System.out.write(jsonResult.getBytes(StandardCharsets.UTF_8));
            System.out.flush();
        }
    }

    /**
     * Answers the version command locally, with a success result that carries the request id when
     * a message exists. Any other command runs through CommandMessage.execute. The version branch
     * tolerates a null message, but the other branch needs a non-null one.
     */
    private static ResultDTO executeCommand(CommandMessage commandMessage, String commandString) {
        if (CommandType.VERSION_WEBPKI.getCommandString().equals(commandString)) {
            ResultDTO versionResult = new ResultDTO(
                    commandMessage != null ? commandMessage.getRequestId() : null, true);
            versionResult.setVersionWebpki(webpkiVersion());
            return versionResult;
        } else {
            return commandMessage.execute();
        }
    }

    private static String webpkiVersion() {
        try (InputStream in = Application.class.getResourceAsStream("/webextension.properties")) {
            if (in != null) {
                Properties props = new Properties();
                props.load(in);
                String version = props.getProperty("version");
                if (version != null && !version.trim().isEmpty()) {
                    return version.trim();
                }
            }
        } catch (Exception ignored) {
        }
        return "0.0.0.0";
    }

    /**
     * Pulls the raw "command" string out of the JSON. Missing, JSON-null or unparsable input gives
     * null, which executeCommand treats as a command other than the version query.
     */
    private String commandName(String message) {
        try {
            JsonObject obj = serializer.fromJson(message, JsonObject.class);
            if (obj == null || !obj.has("command") || obj.get("command").isJsonNull()) {
                return null;
            }
            return obj.get("command").getAsString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes a little-endian int. Each byte is masked after shifting so that sign extension of
     * negative Java bytes cannot set the higher bits; {0x10, 0, 0, 0} gives 16, and {0, 0, 0,
     * 0x80} gives a negative value that readMessage rejects.
     */
    private int getInt(byte[] bytes) {
        return (bytes[3] << 24) & 0xff000000 | (bytes[2] << 16) & 0x00ff0000 | (bytes[1] << 8) & 0x0000ff00
                | (bytes[0]) & 0x000000ff;
    }

    /**
     * Inverse of getInt: it writes the low byte first, so 300 (0x012C) becomes {0x2C, 0x01, 0, 0}.
     */
    private byte[] getBytes(int length) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (length & 0xff);
        bytes[1] = (byte) ((length >> 8) & 0xff);
        bytes[2] = (byte) ((length >> 16) & 0xff);
        bytes[3] = (byte) ((length >> 24) & 0xff);
        return bytes;
    }

    /**
     * Builds a hot, connectable source that reads messages in a loop on the IO scheduler until
     * readMessage throws. Reading starts only when the caller connects it.
     */
    private ConnectableObservable<String> getObservable() {
        ConnectableObservable<String> observable = Observable.<String>unsafeCreate(subscriber -> {
            subscriber.onStart();
            while (true) {
                try {
                    subscriber.onNext(readMessage());
                } catch (IOException e) {
                    subscriber.onError(e);
                    subscriber.onCompleted();
                    break;
                }
            }
        }).subscribeOn(Schedulers.io()).publish();

        // Attaches a no-op observer to the published stream before it is returned, so every
        // message is multicast to it as well as to the observer added in startPiped.
        observable.subscribe(new Observer<String>() {
            @Override
            public void onCompleted() {
                // não faz nada
            }

            @Override
            public void onError(Throwable throwable) {
                // não faz nada
            }

            @Override
            public void onNext(String content) {
                // não faz nada
            }
        });
        return observable;
    }

    /**
     * Registers every accepted option. Apart from -h, --mode, --version-webpki and --warmup, each
     * one takes exactly one value except --pdf-stamp-pos, which takes four. An option not listed
     * here makes parsing fail and prints usage.
     */
    private void initializeOptions() {
        this.options = new Options()
                .addOption(Option.builder()
                        .longOpt(CommandLineOption.PARENT_WINDOW.longOpt)
                        .hasArg()
                        .valueSeparator()
                        .desc("parâmetro passado pelo Chrome no Windows\n")
                        .build())
                .addOption(Option.builder(CommandLineOption.HELP.shortOpt)
                        .desc("ajuda dos parâmetro de uso\n")
                        .build())
                .addOption(getOption(CommandLineOption.MODE,
                        "modo de input como binário [binary] (STDIN em JSON),"
                                + " texto [text] (STDIN em JSON) ou parâmetro [parameter]\n",
                        1))
                .addOption(getOption(CommandLineOption.COMMAND.longOpt, "comando a ser executado\n"))
                .addOption(getOption(CommandLineOption.CONTENT.longOpt, "conteúdo em Base64\n"))
                .addOption(getOption(CommandLineOption.CONTENT_URL.longOpt, "url de download do arquivo\n"))
                .addOption(getOption(CommandLineOption.USER_FLOW.longOpt, "usuario do flow\n"))
                .addOption(getOption(CommandLineOption.PASSWORD_FLOW.longOpt, "senha do flow\n"))
                .addOption(getOption(CommandLineOption.TIPO_ASSINANTE.longOpt, "tipo de assinante\n"))
                .addOption(getOption(CommandLineOption.CARGO_ASSINANTE.longOpt, "cargo do assinante\n"))
                .addOption(getOption(CommandLineOption.LOGIN_URL.longOpt, "url de login\n"))
                .addOption(getOption(CommandLineOption.TRAMITE_URL.longOpt, "url do tramite\n"))
                .addOption(getOption(CommandLineOption.PATH.longOpt, "caminho do arquivo ou diretório\n"))
                .addOption(getOption(CommandLineOption.ELEMENTS.longOpt, "tags a serem assinadas\n"))
                .addOption(getOption(CommandLineOption.CANONICALIZATION.longOpt,
                        "canonicalizationMethod, default http://www.w3.org/TR/2001/REC-xml-c14n-20010315\n"))
                .addOption(getOption(CommandLineOption.THUMBPRINT.longOpt,
                        "thumbprint de identifição do certificado no repositório, "
                                + "essa identificação é retornada pelo listCertificates\n"))
                .addOption(getOption(CommandLineOption.SIGNATURE.longOpt, "assinatura em Base64\n"))
                .addOption(getOption(CommandLineOption.CERTIFICATE.longOpt, "certificado no formato PKCS#12 em Base64\n"))
                .addOption(getOption(CommandLineOption.CERTIFICATE_PATH.longOpt, "caminho do certificado no formato PKCS#12\n"))
                .addOption(getOption(CommandLineOption.CERTIFICATE_PASSWORD.longOpt, "senha do certificado\n"))
                .addOption(getOption(CommandLineOption.KEYPAIR_ALGORITHM.longOpt, "algoritmo utilizado na assinatura\n"))
                .addOption(getOption(CommandLineOption.KEYPAIR_SIZE.longOpt, "tamanho da chave do certificado\n"))
                .addOption(getOption(CommandLineOption.KEYPAIR_RDN.longOpt, "rdn do certificado\n"))
                .addOption(getOption(CommandLineOption.KEYPAIR_PASSWORD.longOpt, "senha do certificado\n"))
                .addOption(getOption(CommandLineOption.KEYPAIR_EXPIRES.longOpt, "validade em anos para expirar\n"))
                .addOption(getOption(CommandLineOption.PDF_NAME.longOpt, "nome do assinante\n"))
                .addOption(getOption(CommandLineOption.PDF_CONTACT_INFO.longOpt, "informação do contato\n"))
                .addOption(getOption(CommandLineOption.PDF_LOCATION.longOpt, "local da assinatura\n"))
                .addOption(getOption(CommandLineOption.PDF_REASON.longOpt, "motivo da assinatura\n"))
                .addOption(getOption(CommandLineOption.PDF_ISSUER.longOpt, "nome da autoridade do assinante\n"))
                .addOption(getOption(CommandLineOption.PDF_STAMP.longOpt, "inserir imagem da assinatua\n"))
                .addOption(getOption(CommandLineOption.PDF_STAMP_PAGE.longOpt, "página da imagem da assinatura\n"))
                .addOption(getOption(CommandLineOption.PDF_STAMP_POSITION.longOpt,
                        "posição da imagem da assinatua <x y w h>\n", 4))
                .addOption(getOption(CommandLineOption.PDF_WIDTH.longOpt, "largura da página pdf assinada\n"))
                .addOption(getOption(CommandLineOption.PDF_HEIGTH.longOpt, "altura da página pdf assinada\n"))
                .addOption(getOption(CommandLineOption.SIGNATURE_ELEMENT.longOpt, "elemento que deve receber a "
                        + "assinatura no XML\n"))
                .addOption(getOption(CommandLineOption.ANALISE_SIA.longOpt, "indica o body da análise do SIA\n"))
                .addOption(getOption(CommandLineOption.ANALISE_SIA_FILE.longOpt, "indica o arquivo da análise do SIA\n"))
                .addOption(getOption(CommandLineOption.PADES.longOpt, "indica se é um arquivo PAdES\n"))
                .addOption(getOption(CommandLineOption.SIGN_LOGO.longOpt, "indica o logo para assinatura\n"))
                .addOption(Option.builder().longOpt(CommandLineOption.VERSION_WEBPKI.longOpt).desc("Versão do WEBPKI\n").build())
                .addOption(Option.builder().longOpt(CommandLineOption.WARMUP.longOpt).desc("aquece o cache de fontes do PDFBox e encerra\n").build());
    }

    /**
     * Prints help with no header; like the other overload it ends the process.
     */
    private void printUsage() {
        printUsage(null);
    }

    /**
     * Prints help 180 columns wide with an automatic usage line headed "client", then exits with
     * status 0, even when it was reached through a parse error.
     */
    private void printUsage(String header) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(180, "client", header, options, null, true);
        System.exit(0);
    }

    /**
     * Replaces the target file's content with the given text, because the writer is opened without
     * append.
     */
    private void saveLog(String content, String fileName) throws IOException {
        FileWriter fileWriter = new FileWriter(fileName);
        BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
        bufferedWriter.write(content);
        bufferedWriter.close();
    }

    /**
     * Long-only option that takes a single value.
     */
    private Option getOption(String longOpt, String description) {
        return getOption(longOpt, description, 1);
    }

    private Option getOption(String longOpt, String description, Integer args) {
        return Option.builder()
                .longOpt(longOpt)
                .hasArg()
                .numberOfArgs(args)
                .desc(description)
                .build();
    }

    /**
     * Only MODE uses this overload. It is the one that registers a short name, taken from the
     * enum's shortOpt.
     */
    private Option getOption(CommandLineOption lineOption, String description, Integer args) {
        return Option.builder(lineOption.shortOpt)
                .longOpt(lineOption.longOpt)
                .hasArg()
                .numberOfArgs(args)
                .desc(description)
                .build();
    }

    public enum Mode {
        BINARY("binary"),
        TEXT("text"),
        PARAMETER("parameter"),
        ;

        private final String command;

        Mode(String command) {
            this.command = command;
        }

        /**
         * Exact, case-sensitive match on the option text. Null or any unknown value returns BINARY
         * rather than failing.
         */
        public static Mode parser(String command) {
            for (Mode m : Mode.values()) {
                if (m.command.equals(command)) {
                    return m;
                }
            }
            return BINARY;
        }
    }

    /**
     * Maps each option to its short and long names; an empty string means that form is not
     * registered. Code reads values by longOpt except for -h and -m, where the short name is also
     * checked.
     */
    public enum CommandLineOption {
        PARENT_WINDOW("", "parent-window"),
        HELP("h", ""),
        MODE("m", "mode"),
        COMMAND("", "cmd"),
        CONTENT("", "content"),
        CONTENT_URL("", "contentUrl"),
        TRAMITE_URL("", "tramiteUrl"),
        LOGIN_URL("", "loginUrl"),
        USER_FLOW("", "userFlow"),
        TIPO_ASSINANTE("", "tipoAssinante"),
        CARGO_ASSINANTE("", "cargoAssinante"),
        PASSWORD_FLOW("", "passwordFlow"),
        PATH("", "path"),
        ELEMENTS("", "elements"),
        SIGNATURE_ELEMENT("", "signatureElement"),
        CANONICALIZATION("", "canonicalization"),
        THUMBPRINT("", "thumb"),
        SIGNATURE("", "signature"),
        PDF_NAME("", "pdf-name"),
        PDF_CONTACT_INFO("", "pdf-contact-info"),
        PDF_LOCATION("", "pdf-location"),
        PDF_REASON("", "pdf-reason"),
        PDF_ISSUER("", "pdf-issuer"),
        PDF_STAMP("", "pdf-stamp"),
        PDF_STAMP_PAGE("", "pdf-stamp-page"),
        PDF_STAMP_POSITION("", "pdf-stamp-pos"),
        PDF_WIDTH("", "pdf-width"),
        PDF_HEIGTH("", "pdf-heigth"),
        CERTIFICATE("", "cert"),
        CERTIFICATE_PATH("", "cert-path"),
        CERTIFICATE_PASSWORD("", "cert-password"),
        KEYPAIR_ALGORITHM("", "keypair-algorithm"),
        KEYPAIR_EXPIRES("", "keypair-expires"),
        KEYPAIR_PASSWORD("", "keypair-password"),
        KEYPAIR_RDN("", "keypair-rdn"),
        KEYPAIR_SIZE("", "keypair-size"),
        ANALISE_SIA("", "analise-sia"),
        ANALISE_SIA_FILE("", "analise-sia-file"),
        VERSION_WEBPKI("", "version-webpki"),
        WARMUP("", "warmup"),
        PADES("", "pades"),
        SIGN_LOGO("", "sign-logo");

        private final String shortOpt;
        private final String longOpt;

        CommandLineOption(String shortOpt, String longOpt) {
            this.shortOpt = shortOpt;
            this.longOpt = longOpt;
        }
    }

}
