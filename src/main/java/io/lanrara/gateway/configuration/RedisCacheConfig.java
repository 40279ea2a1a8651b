/*
 * Builds the reactive Redis template bean from the context's reactive connection factory, pairing
 * plain string serialization for keys and hash keys with JSON serialization for values and hash
 * values.
 */
package io.lanrara.gateway.configuration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.ReactiveRedisConnectionFactory;
import org.springframework.data.redis.core.ReactiveRedisTemplate;
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializationContext;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

@Configuration
public class RedisCacheConfig {

    @Bean
    public ReactiveRedisTemplate<String, String> reactiveRedisTemplate(ReactiveRedisConnectionFactory connectionFactory) {
        RedisSerializer<String> serializer = new StringRedisSerializer();
        // Values go through Jackson as JSON strings, so a stored value abc is written as the
        // quoted JSON text "abc" rather than raw string bytes.
        Jackson2JsonRedisSerializer jackson2JsonRedisSerializer = new Jackson2JsonRedisSerializer(String.class);
        RedisSerializationContext serializationContext = RedisSerializationContext.
                <String, String>newSerializationContext()
                .key(serializer)
                .value(jackson2JsonRedisSerializer)
                .hashKey(serializer)
                .hashValue(jackson2JsonRedisSerializer)
                .build();
        // The same serialization context covers plain values and hash entries, so key/value
        // handling is consistent across both kinds of operation.
        return new ReactiveRedisTemplate(connectionFactory, serializationContext);
    }
}
