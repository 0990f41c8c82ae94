/*
 * Example application using the starter against the stand-in authorization server (stubs/):
 * prints the token that CustomizeClientServer gives and /me through a client with the interceptor.
 */
package example;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.GetMapping;

import plus.easydo.starter.oauth.api.TokenApi;
import plus.easydo.starter.oauth.client.interceptor.Oauth2FeignClientInterceptor;
import plus.easydo.starter.oauth.client.service.CustomizeClientServer;

@SpringBootApplication
@EnableFeignClients(clients = {TokenApi.class, Example.MeApi.class})
public class Example {

    private static final Logger log = LoggerFactory.getLogger(Example.class);

    /**
     * 授权服务器的 GET /me，请求由拦截器带上 Bearer token
     */
    @FeignClient(name = "me", url = "${security.oauth2.client.server-uri}", configuration = Oauth2FeignClientInterceptor.class)
    public interface MeApi {

        /**
         * @return 令牌所属客户端的名称
         */
        @GetMapping("/me")
        String me();
    }

    public static void main(String[] args) {
        start(args);
    }

    /**
     * 以指向 localhost:9000 上替身服务器的默认配置启动，命令行参数可覆盖
     * @param args 命令行参数
     * @return 应用上下文
     */
    public static ConfigurableApplicationContext start(String... args) {
        // web-application-type=none keeps the example from opening a port of its own, so it never
        // contends with the authorization server. These properties are only defaults: arguments
        // passed to run override them, which is how the test points server-uri at a random port.
        return new SpringApplicationBuilder(Example.class).properties("spring.main.web-application-type=none",
                "security.oauth2.client.server-uri=http://localhost:9000",
                "security.oauth2.client.client-id=client", "security.oauth2.client.client-secret=secret").run(args);
    }

    /**
     * 启动时打印 token 与 /me 的应答
     */
    @Bean
    public CommandLineRunner printToken(CustomizeClientServer customizeClientServer, MeApi meApi) {
        return args -> {
            // An exception thrown here fails startup, so the example context only starts if the
            // server answers both calls.
            log.info("token: {}", customizeClientServer.getAccessToken().getValue());
            log.info("/me: {}", meApi.me());
        };
    }
}
