package plus.easydo.starter.oauth.core.config;

import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;

/**
 * 安全配置：提供配置属性、客户端详情服务与令牌服务
 * @param <T> 配置属性的类型
 */
public interface SecurityBeanConfig<T> {

    /**
     * 配置属性
     * @return T
     */
    T properties();

    /**
     * 客户端详情服务
     * @return ClientDetailsService
     */
    ClientDetailsService getClientDetailsService();

    /**
     * 颁发令牌的服务
     * @return AuthorizationServerTokenServices
     */
    AuthorizationServerTokenServices getAuthorizationServerTokenServices();
}
