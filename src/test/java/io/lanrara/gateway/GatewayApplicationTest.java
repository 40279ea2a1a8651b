/*
 * Runs the gateway on a random port against Redis and an in-process HTTP server standing in for
 * the downstream, then checks forwarding, refusal, the skip path and fallback end to end. API keys
 * are written straight into Redis through store, which remembers each key so cleanUp can delete it
 * after every test. The downstream records each request it receives into received for the
 * assertions. All tests share that one server, so the test that stops it is ordered last.
 */
package io.lanrara.gateway;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import io.lanrara.gateway.data.ApiKeyDTO;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.data.redis.core.ReactiveRedisTemplate;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.client.WebClient;
import reactor.core.publisher.Flux;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GatewayApplicationTest {

    static HttpServer downstream;
    /**
     * Static because the handler registered in the static property hook writes to it;
     * copy-on-write because server threads add entries while the test thread reads them.
     */
    static final List<String> received = new CopyOnWriteArrayList<>();
    final List<Object> stored = new ArrayList<>();

    @Autowired WebTestClient client;
    @Autowired RedisTemplate<Object, Object> redisTemplate;
    @Autowired ReactiveRedisTemplate<String, String> reactiveRedisTemplate;
    @Autowired WebClient webClient;
    @LocalServerPort int port;

    @DynamicPropertySource
    static void downstream(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 picks a free port, and the server starts before the Spring context exists so
        // DOWNSTREAM_URI can point the gateway at it.
        downstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        downstream.createContext("/", exchange -> {
            // Each entry reads method, URI, tenant list, site list and body; an absent header
            // prints as null, so GET /orders with tenant only and no body gives "GET /orders
            // [tenantA] null " with a trailing space.
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().get("tenantAlias")
                    + " " + exchange.getRequestHeaders().get("siteAlias") + " " + new String(exchange.getRequestBody().readAllBytes()));
            // A length of -1 sends the 204 with no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        downstream.start();
        registry.add("DOWNSTREAM_URI", () -> "http://127.0.0.1:" + downstream.getAddress().getPort());
    }

    void store(ApiKeyDTO dto) {
        // Uses the same key layout the forwarding test relies on the gateway reading for the
        // apiKey header.
        String key = "GATEWAY_API_KEY::" + dto.getApiKey();
        redisTemplate.opsForValue().set(key, dto);
        stored.add(key);
    }

    @AfterEach
    void cleanUp() {
        // Deletes only the keys this test wrote; received is static, so it must be emptied or
        // entries would leak into the next test.
        redisTemplate.delete(stored);
        received.clear();
    }

    @Test
    void startsConnectedToRedis() {
        assertNotNull(webClient);
        // block() turns a connection failure into an exception, so a plain false shows Redis
        // answered.
        assertFalse(reactiveRedisTemplate.hasKey("GATEWAY_TEST_ABSENT").block());
    }

    @Test
    void forwardsWithTenantAndSiteAliases() {
        // The active flag is left unset here, yet the request is still expected to pass.
        store(ApiKeyDTO.builder().apiKey("test-site").tenantAlias("tenantA").siteAlias("siteB").build());
        store(ApiKeyDTO.builder().apiKey("test-nosite").tenantAlias("tenantA").siteAlias("").active(true).build());

        client.post().uri("/orders?x=1").header("apiKey", "test-site").bodyValue("hello").exchange().expectStatus().isNoContent();
        // The client-sent siteAlias must be dropped and the empty stored alias adds none, so this
        // entry shows null for the site.
        client.get().uri("/orders").header("apiKey", "test-nosite").header("siteAlias", "forged").exchange().expectStatus().isNoContent();

        assertEquals(List.of("POST /orders?x=1 [tenantA] [siteB] hello", "GET /orders [tenantA] null "), received);
    }

    @Test
    void refusesMissingUnknownAndInactiveKeys(CapturedOutput output) {
        store(ApiKeyDTO.builder().apiKey("test-off").tenantAlias("tenantA").active(false).build());

        // Missing header, unknown key and inactive key must each give 401, and none may reach the
        // downstream.
        client.get().uri("/orders").exchange().expectStatus().isUnauthorized();
        client.get().uri("/orders").header("apiKey", "test-unknown").exchange().expectStatus().isUnauthorized();
        client.delete().uri("/orders").header("apiKey", "test-off").exchange().expectStatus().isUnauthorized();

        assertEquals(List.of(), received);
        assertTrue(output.getOut().contains("API key is not active."));
    }

    @Test
    void skipPathPassesWithoutKey() {
        // lookups waiting on a paused Redis must not stall this
        redisTemplate.execute((RedisCallback<?>) c -> c.execute("CLIENT", "PAUSE".getBytes(), "3000".getBytes()));
        // Sixteen keyed requests whose lookups wait on the paused Redis; subscribe does not wait
        // for them, so they stay in flight.
        Flux.range(0, 16).flatMap(i -> webClient.get().uri("http://127.0.0.1:" + port + "/orders").header("apiKey", "test-slow")
                .exchangeToMono(r -> r.releaseBody())).subscribe();
        long start = System.nanoTime();
        client.get().uri("/public/info").exchange().expectStatus().isNoContent();
        // One second is well under the 3000 ms pause, so the skip path must not be queued behind
        // the stalled lookups.
        assertTrue(System.nanoTime() - start < 1_000_000_000L);

        // None of the stalled keyed requests has been forwarded, and the public call carries
        // neither alias header.
        assertEquals(List.of("GET /public/info null null "), received);
    }

    /**
     * Unannotated tests get a lower default order, so this one runs last and stopping the shared
     * downstream cannot break the others.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void fallsBackWhenDownstreamIsDown() {
        client.get().uri("/fallback/fallback").exchange().expectBody(String.class).isEqualTo("fallback");

        // stop(0) closes at once without waiting; the next forward then fails and must be answered
        // with the fallback body.
        downstream.stop(0);
        client.get().uri("/public/info").exchange().expectBody(String.class).isEqualTo("fallback");
    }
}
