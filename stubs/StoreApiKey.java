// Stand-in for the service that stores API keys: writes an ApiKeyDTO to Redis under
// GATEWAY_API_KEY::<apiKey>, key and value in the JDK serialization of Spring's default RedisTemplate.
// Run: java -cp target/classes stubs/StoreApiKey.java <apiKey> <tenantAlias> [siteAlias] [active] [availableAt] [availableUntil]
// ("" leaves an optional one unset; dates as 2026-12-31T23:59). Redis: REDIS_HOST / REDIS_PORT, default 127.0.0.1:6379.
import io.lanrara.gateway.data.ApiKeyDTO;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.time.LocalDateTime;

public class StoreApiKey {

    public static void main(String[] args) throws Exception {
        ApiKeyDTO dto = ApiKeyDTO.builder()
                .apiKey(args[0])
                .tenantAlias(args[1])
                .siteAlias(arg(args, 2))
                .active(arg(args, 3) == null ? null : Boolean.valueOf(args[3]))
                .availableAt(arg(args, 4) == null ? null : LocalDateTime.parse(args[4]))
                .availableUntil(arg(args, 5) == null ? null : LocalDateTime.parse(args[5]))
                .build();
        String host = System.getenv().getOrDefault("REDIS_HOST", "127.0.0.1");
        int port = Integer.parseInt(System.getenv().getOrDefault("REDIS_PORT", "6379"));
        try (Socket socket = new Socket(host, port)) {
            OutputStream out = socket.getOutputStream();
            out.write("*3\r\n$3\r\nSET\r\n".getBytes());
            bulk(out, serialize("GATEWAY_API_KEY::" + args[0]));
            bulk(out, serialize(dto));
            System.out.println(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
        }
    }

    private static String arg(String[] args, int index) {
        return args.length > index && !args[index].isEmpty() ? args[index] : null;
    }

    private static byte[] serialize(Object value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        return bytes.toByteArray();
    }

    // RESP bulk string: $<length>\r\n<bytes>\r\n
    private static void bulk(OutputStream out, byte[] data) throws Exception {
        out.write(("$" + data.length + "\r\n").getBytes());
        out.write(data);
        out.write("\r\n".getBytes());
    }
}
