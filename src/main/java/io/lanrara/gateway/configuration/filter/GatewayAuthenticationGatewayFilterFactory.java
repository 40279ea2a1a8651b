/*
 * Authenticates gateway requests by an apiKey header looked up in Redis, then forwards them with
 * tenant and site alias headers taken from the stored key record. The filter built by apply first
 * matches the request path against the configured skip patterns, and skipped paths pass straight
 * through. Otherwise a missing header, or an unknown or inactive key, ends the exchange with 401,
 * while a valid key yields a mutated request sent down the chain. The blocking Redis lookup runs
 * on the bounded elastic scheduler.
 */
package io.lanrara.gateway.configuration.filter;

import io.lanrara.gateway.data.ApiKeyDTO;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

@Component
public class GatewayAuthenticationGatewayFilterFactory extends AbstractGatewayFilterFactory<GatewayAuthenticationGatewayFilterFactory.Config> {

    private final static Logger log = LoggerFactory.getLogger(GatewayAuthenticationGatewayFilterFactory.class);

    /**
     * Cache keys take the form region::apiKey, so key k1 is read from GATEWAY_API_KEY::k1.
     */
    private final static String CACHE_REGION_NAME = "GATEWAY_API_KEY";

    private final static String API_KEY = "apiKey";
    private final static String TENANT_ALIAS = "tenantAlias";
    private final static String SITE_ALIAS = "siteAlias";

    private final static AntPathMatcher matcher = new AntPathMatcher();


    /**
     * Values read through this template are cast straight to ApiKeyDTO, so a stored entry of any
     * other type fails with ClassCastException.
     */
    private final RedisTemplate redisTemplate;


    public GatewayAuthenticationGatewayFilterFactory(RedisTemplate redisTemplate) {
        super(Config.class);
        this.redisTemplate = redisTemplate;
    }

    private String getApiKeyCacheKey(String apiKey) {
        StringBuilder sb = new StringBuilder();
        sb.append(CACHE_REGION_NAME).append("::").append(apiKey);
        return sb.toString();
    }


    /**
     * Returns the cached record or null when absent, with no active or availability check.
     */
    protected ApiKeyDTO getCache(String apiKey) {

        Object value = redisTemplate.opsForValue().get(getApiKeyCacheKey(apiKey));
        if (value != null) return (ApiKeyDTO) value;

        return null;
    }

    @Override
    public GatewayFilter apply(Config config) {
        return (exchange, chain) -> {

            ServerHttpRequest request = exchange.getRequest();

            // A path matching any skip pattern jumps to the final chain.filter without any header
            // check.
            if (!config.skipAuthorize(request.getPath().value())) {
                if (!request.getHeaders().containsKey(API_KEY)) {
                    return authorizeFailed(exchange);
                } else {

                    List<String> token = request.getHeaders().get(API_KEY);
                    // Only the first value of a repeated apiKey header is used; containsKey above
                    // has already shown the list exists.
                    String apiKey = Objects.requireNonNull(token).get(0);

                    // the Redis read blocks, so it runs off the event loop
                    return Mono.fromCallable(() -> Optional.ofNullable(validateAndGetApiKey(apiKey)))
                            .subscribeOn(Schedulers.boundedElastic()).flatMap(found -> {
                        // An empty Optional covers both a missing cache entry and an inactive key,
                        // and both answer 401.
                        if (found.isEmpty()) return authorizeFailed(exchange);
                        ApiKeyDTO dto = found.get();

                        // request headers are read-only, so the aliases go into a mutated copy of the request
                        ServerHttpRequest.Builder mutated = request.mutate()
                                .headers(headers -> headers.put(TENANT_ALIAS, List.of(dto.getTenantAlias())))
                                .headers(headers -> headers.remove(SITE_ALIAS)); // never the client's own siteAlias
                        // When the record's siteAlias is null or empty, the forwarded request
                        // carries no siteAlias header at all.
                        if (StringUtils.isNotEmpty(dto.getSiteAlias()))
                            mutated.headers(headers -> headers.put(SITE_ALIAS, List.of(dto.getSiteAlias())));
                        return chain.filter(exchange.mutate().request(mutated.build()).build());
                    });
                }
            }

            return chain.filter(exchange); // 요청을 다음 필터로 전달
        };
    }

    /**
     * Returns the record only if it exists and isActive holds, which also checks the availability
     * window; otherwise returns null, logging a warning for an inactive key.
     */
    private ApiKeyDTO validateAndGetApiKey(String apiKey) {
        Object cache = redisTemplate.opsForValue().get(getApiKeyCacheKey(apiKey));
        if (cache == null) return null;
        ApiKeyDTO dto = (ApiKeyDTO) cache;
        if (!dto.isActive()) {
            log.warn("API key is not active.");
        }
        return dto.isActive() ? dto : null;
    }

    /**
     * Sets 401 and completes the response with an empty body, so the rest of the chain never runs.
     */
    private Mono<Void> authorizeFailed(ServerWebExchange exchange) {
        ServerHttpResponse response = exchange.getResponse();
        response.setStatusCode(HttpStatus.UNAUTHORIZED);
        return response.setComplete();
    }

    @NoArgsConstructor
    @AllArgsConstructor
    @Data
    public static class Config {

        /**
         * Ant-style path patterns; a request whose path matches one of them skips the API-key
         * check.
         */
        private List<String> skipPath;

        public boolean skipAuthorize(String path) {

            // A null or empty list skips nothing, so every request needs a valid key.
            if (this.skipPath == null || this.skipPath.isEmpty()) return false;

            for (String except : this.skipPath) {
                if (matcher.match(except, path)) {
                    return true;
                }
            }
            return false;
        }

    }
}
