package plus.easydo.starter.oauth.client.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.security.oauth2.client.token.grant.client.ClientCredentialsResourceDetails;
import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerEndpointsConfiguration;

import authserver.AuthServer;

/**
 * The starter's jobs against the stand-in authorization server, started on a random port.
 */
class CustomizeClientServerTest {

    private static ConfigurableApplicationContext server;

    private static ConfigurableApplicationContext client;

    /**
     * An application with the starter and nothing but auto-configuration.
     */
    @EnableAutoConfiguration
    static class ClientApplication {
    }

    @BeforeAll
    static void start() {
        server = AuthServer.start("--server.port=0");
        String serverUri = "http://localhost:" + server.getEnvironment().getProperty("local.server.port");
        client = new SpringApplicationBuilder(ClientApplication.class).run("--spring.main.web-application-type=none",
                "--security.oauth2.client.client-id=client", "--security.oauth2.client.client-secret=secret",
                "--security.oauth2.client.grant-type=client_credentials",
                "--security.oauth2.client.access-token-uri=" + serverUri + "/oauth/token");
    }

    @AfterAll
    static void stop() {
        client.close();
        server.close();
    }

    private static OAuth2AccessToken stored(OAuth2AccessToken token) {
        return server.getBean(AuthorizationServerEndpointsConfiguration.class).getEndpointsConfigurer()
                .getTokenStore().readAccessToken(token.getValue());
    }

    @Test
    void autoConfigurationBindsClientDetails() {
        ClientCredentialsResourceDetails details = client.getBean(ClientCredentialsResourceDetails.class);
        assertEquals("client", details.getClientId());
        assertEquals("secret", details.getClientSecret());
        assertNotNull(client.getBean(CustomizeClientServer.class));
    }

    @Test
    void restTemplateTokenIsReusedAndRenewedWhenExpired() {
        CustomizeClientServer clientServer = client.getBean(CustomizeClientServer.class);
        OAuth2AccessToken token = clientServer.getAccessToken();
        assertNotNull(stored(token));
        assertSame(token, clientServer.getAccessToken());
        ((DefaultOAuth2AccessToken) token).setExpiration(new Date(0));
        OAuth2AccessToken fresh = clientServer.getAccessToken();
        assertNotSame(token, fresh);
        assertFalse(fresh.isExpired());
    }
}
