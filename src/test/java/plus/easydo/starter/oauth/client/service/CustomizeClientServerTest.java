/*
 * Starts an authorization server on a random port and two client applications against it. It then
 * checks that each CustomizeClientServer reuses its token and gets a new one once the token is
 * spoiled, either by expiring it on the client side or by revoking it on the server. All tests
 * share the contexts held in static fields, so the server must be up before either client starts
 * and must close after both.
 */
package plus.easydo.starter.oauth.client.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Date;
import java.util.function.Consumer;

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
import org.springframework.security.oauth2.provider.token.ConsumerTokenServices;

import authserver.AuthServer;
import example.Example;

/**
 * The starter's jobs against the stand-in authorization server, started on a random port.
 */
class CustomizeClientServerTest {

    private static ConfigurableApplicationContext server;

    private static ConfigurableApplicationContext client;

    private static ConfigurableApplicationContext example;

    /**
     * An application with the starter and nothing but auto-configuration.
     */
    @EnableAutoConfiguration
    static class ClientApplication {
    }

    @BeforeAll
    static void start() {
        // Port 0 lets the server pick a free port, and the real port is read back from
        // local.server.port to build the URI the clients use.
        server = AuthServer.start("--server.port=0");
        String serverUri = "http://localhost:" + server.getEnvironment().getProperty("local.server.port");
        // Nothing but auto-configuration is present, so the ClientCredentialsResourceDetails and
        // CustomizeClientServer checked below can only come from the starter, bound from these
        // client properties.
        client = new SpringApplicationBuilder(ClientApplication.class).run("--spring.main.web-application-type=none",
                "--security.oauth2.client.client-id=client", "--security.oauth2.client.client-secret=secret",
                "--security.oauth2.client.grant-type=client_credentials",
                "--security.oauth2.client.access-token-uri=" + serverUri + "/oauth/token");
        // Example.start defaults to port 9000, so server-uri is overridden here; its startup
        // runner already fetches a token and calls /me, which is why the server has to be running
        // first.
        example = Example.start("--security.oauth2.client.server-uri=" + serverUri);
    }

    @AfterAll
    static void stop() {
        // Clients close before the server they call.
        client.close();
        example.close();
        server.close();
    }

    /**
     * Looks the token up by its value in the server's own token store, so a non-null result shows
     * the server still holds it.
     */
    private static OAuth2AccessToken stored(OAuth2AccessToken token) {
        return server.getBean(AuthorizationServerEndpointsConfiguration.class).getEndpointsConfigurer()
                .getTokenStore().readAccessToken(token.getValue());
    }

    /**
     * Sets the expiry to the epoch, so isExpired turns true on the client's object; the cast
     * requires the client to hand out a DefaultOAuth2AccessToken.
     */
    private static void expire(OAuth2AccessToken token) {
        ((DefaultOAuth2AccessToken) token).setExpiration(new Date(0));
    }

    /**
     * Removes the token on the server while the client's copy stays unexpired, so the client can
     * only notice by asking the server.
     */
    private static void revoke(OAuth2AccessToken token) {
        server.getBean(ConsumerTokenServices.class).revokeToken(token.getValue());
    }

    /**
     * Gets a token that the server holds, sees it reused, spoils it, and sees it replaced by
     * another one, unexpired, that the server holds.
     */
    private static void renewed(CustomizeClientServer clientServer, Consumer<OAuth2AccessToken> spoil) {
        OAuth2AccessToken token = clientServer.getAccessToken();
        assertNotNull(stored(token));
        // Same instance, not only the same value, so the second call must give back the cached
        // token.
        assertSame(token, clientServer.getAccessToken());
        spoil.accept(token);
        OAuth2AccessToken fresh = clientServer.getAccessToken();
        assertNotSame(token, fresh);
        assertFalse(fresh.isExpired());
        assertNotNull(stored(fresh));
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
        renewed(client.getBean(CustomizeClientServer.class), CustomizeClientServerTest::expire);
    }

    @Test
    void feignTokenIsCheckedAndFetchedAgainOnceRevoked() {
        renewed(example.getBean(CustomizeClientServer.class), CustomizeClientServerTest::revoke);
    }

    @Test
    void interceptedFeignClientSendsBearerToken() {
        // The server's /me returns the authenticated principal's name, so getting the client id
        // back shows the interceptor sent a token the server accepted.
        assertEquals("client", example.getBean(Example.MeApi.class).me());
    }

    @Test
    void localTokenIsIssuedAgainOnceRevokedOrExpired() {
        CustomizeClientServer local = server.getBean(CustomizeClientServer.class);
        // Both ways of spoiling run on one bean, and the second run starts from the fresh token
        // left by the first, so renewal has to work more than once.
        renewed(local, CustomizeClientServerTest::revoke);
        renewed(local, CustomizeClientServerTest::expire);
    }
}
