/*
 * Stand-in for the remote authorization server, another product's that can't be had here.
 * spring-security-oauth2's own authorization server does the real work: one in-memory
 * client-credentials client, /oauth/token, /oauth/check_token, and GET /me for Bearer tokens.
 */
package authserver;

import java.security.Principal;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.http.ResponseEntity;
import org.springframework.security.oauth2.common.exceptions.InvalidTokenException;
import org.springframework.security.oauth2.common.exceptions.OAuth2Exception;
import org.springframework.security.oauth2.config.annotation.configurers.ClientDetailsServiceConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerEndpointsConfiguration;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableAuthorizationServer;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableResourceServer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerEndpointsConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerSecurityConfigurer;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.error.DefaultWebResponseExceptionTranslator;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import plus.easydo.starter.oauth.core.config.SecurityBeanConfig;

@SpringBootApplication
@EnableAuthorizationServer
@EnableResourceServer
@RestController
public class AuthServer extends AuthorizationServerConfigurerAdapter {

    @Value("${security.oauth2.client.client-id}")
    private String clientId;

    @Value("${security.oauth2.client.client-secret}")
    private String clientSecret;

    public static void main(String[] args) {
        start(args);
    }

    /**
     * 以默认配置启动（端口 9000，客户端 client/secret），命令行参数可覆盖
     * @param args 命令行参数
     * @return 应用上下文
     */
    public static ConfigurableApplicationContext start(String... args) {
        return new SpringApplicationBuilder(AuthServer.class).properties("server.port=9000",
                "security.oauth2.client.client-id=client", "security.oauth2.client.client-secret=secret").run(args);
    }

    @Override
    public void configure(ClientDetailsServiceConfigurer clients) throws Exception {
        clients.inMemory().withClient(clientId).secret("{noop}" + clientSecret)
                .authorizedGrantTypes("client_credentials").scopes("all");
    }

    @Override
    public void configure(AuthorizationServerSecurityConfigurer security) {
        security.checkTokenAccess("permitAll()").allowFormAuthenticationForClients();
    }

    /**
     * 被拒绝的令牌以 200 和 invalid_token 错误体（不含 client_id）应答，其余错误照常
     */
    @Override
    public void configure(AuthorizationServerEndpointsConfigurer endpoints) {
        DefaultWebResponseExceptionTranslator translator = new DefaultWebResponseExceptionTranslator();
        endpoints.exceptionTranslator(e -> e instanceof InvalidTokenException
                ? ResponseEntity.ok((OAuth2Exception) e) : translator.translate(e));
    }

    /**
     * 本应用即授权服务器：交出端点配置中的客户端详情服务与 DefaultTokenServices
     */
    @Bean
    public SecurityBeanConfig<AuthorizationServerEndpointsConfigurer> serverBeanConfig(
            AuthorizationServerEndpointsConfiguration configuration) {
        AuthorizationServerEndpointsConfigurer endpoints = configuration.getEndpointsConfigurer();
        return new SecurityBeanConfig<AuthorizationServerEndpointsConfigurer>() {
            @Override
            public AuthorizationServerEndpointsConfigurer properties() {
                return endpoints;
            }

            @Override
            public ClientDetailsService getClientDetailsService() {
                return endpoints.getClientDetailsService();
            }

            @Override
            public AuthorizationServerTokenServices getAuthorizationServerTokenServices() {
                return endpoints.getDefaultAuthorizationServerTokenServices();
            }
        };
    }

    /**
     * 携带 Bearer token 的请求方（客户端）名称
     */
    @GetMapping("/me")
    public String me(Principal principal) {
        return principal.getName();
    }
}
