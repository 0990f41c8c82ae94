/*
 * Sets up OAuth2 client-credentials access for this service. It binds settings under
 * security.oauth2.client into a ClientCredentialsResourceDetails bean and passes that bean to a
 * CustomizeClientServer, which fetches and caches tokens. It also implements SecurityBeanConfig
 * over the Boot OAuth2 client properties, returning null for both services. CustomizeClientServer
 * injects its SecurityBeanConfig by the qualifier serverBeanConfig, so it does not use this bean,
 * named clientBeanConfig.
 */
package plus.easydo.starter.oauth.client.configure;

import javax.annotation.Resource;

import org.springframework.boot.autoconfigure.security.oauth2.OAuth2ClientProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.oauth2.client.resource.OAuth2ProtectedResourceDetails;
import org.springframework.security.oauth2.client.token.grant.client.ClientCredentialsResourceDetails;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;

import plus.easydo.starter.oauth.client.service.CustomizeClientServer;
import plus.easydo.starter.oauth.core.config.SecurityBeanConfig;

@Configuration("clientBeanConfig")
@EnableConfigurationProperties(OAuth2ClientProperties.class)
public class ClientBeanConfig implements SecurityBeanConfig<OAuth2ClientProperties> {

	@Resource
	OAuth2ClientProperties oAuth2ClientProperties;


	@Override
	public OAuth2ClientProperties properties() {
		return oAuth2ClientProperties;
	}

	/**
	 * A client-only setup keeps no client registry, so this returns null instead of a service.
	 */
	@Override
	public ClientDetailsService getClientDetailsService() {
		return null;
	}

	@Override
	public AuthorizationServerTokenServices getAuthorizationServerTokenServices() {
		return null;
	}

	/**
	 * 客户端凭证模式的资源配置
	 */
	@ConfigurationProperties(prefix = "security.oauth2.client")
	@Bean
	public ClientCredentialsResourceDetails clientCredentialsResourceDetails(){
		// The instance starts empty; because of the @ConfigurationProperties on this method,
		// Spring fills its client id, secret and grant type from security.oauth2.client after
		// creating it.
		return new ClientCredentialsResourceDetails();
	}

	@Bean
	public CustomizeClientServer customizeClientServer(OAuth2ProtectedResourceDetails clientCredentialsResourceDetails){
		return new CustomizeClientServer(clientCredentialsResourceDetails);
	}


}
