/*
 * Imports ClientBeanConfig, so loading this configuration registers the client-credentials token
 * beans.
 */
package plus.easydo.starter.oauth.client.configure;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Import(ClientBeanConfig.class)
@Configuration
public class ClientServerAutoConfiguration {



}
