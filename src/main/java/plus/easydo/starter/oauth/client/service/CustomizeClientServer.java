/*
 * Obtains and caches an OAuth2 access token for this service, acting as a client with its own
 * credentials. getAccessToken is the entry point. With no cached value, it issues a token locally
 * when a SecurityBeanConfig qualified serverBeanConfig is present; otherwise it fetches one
 * remotely, first through the optional TokenApi Feign client and then through an
 * OAuth2RestTemplate built from the resource details. With a cached value, it checks the token and
 * renews it if it is rejected or expired. setToken writes both the token string and the token
 * object, and getAccessToken is synchronized so its callers check and refresh one at a time.
 */
package plus.easydo.starter.oauth.client.service;

import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.oauth2.client.OAuth2RestTemplate;
import org.springframework.security.oauth2.client.resource.OAuth2ProtectedResourceDetails;
import org.springframework.security.oauth2.client.resource.UserRedirectRequiredException;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.ClientDetails;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;
import org.springframework.security.oauth2.provider.token.DefaultTokenServices;
import org.springframework.util.StringUtils;

import plus.easydo.starter.oauth.api.TokenApi;
import plus.easydo.starter.oauth.core.config.SecurityBeanConfig;

public class CustomizeClientServer {

    Logger log = LoggerFactory.getLogger(CustomizeClientServer.class);
    /**
     * 是否为oauth服务器
     */
    private boolean isOauthServer;
    /**
     * 缓存的token值，为空时需要重新获取
     */
    private String                    token = "";
    /**
     * Holds the full token last stored by setToken; it stays null until the first fetch succeeds.
     */
    private OAuth2AccessToken         oAuth2AccessToken;
    private final OAuth2ProtectedResourceDetails resource;
    /**
     * Built once from the resource details, this template keeps its own token in its client
     * context, which is why the refresh paths clear that context before fetching again.
     */
    private final OAuth2RestTemplate             oAuth2RestTemplate;

    @Autowired(required = false)
    TokenApi tokenApi;
    /**
     * Optional; whether it is present alone decides between issuing tokens locally and fetching
     * them remotely.
     */
    @Qualifier("serverBeanConfig")
    @Autowired(required = false)
    private SecurityBeanConfig securityBeanConfig;

    public CustomizeClientServer(OAuth2ProtectedResourceDetails clientCredentialsResourceDetails){
        log.info("初始化CustomizeClientServer");
        resource            = clientCredentialsResourceDetails;
        oAuth2RestTemplate  = new OAuth2RestTemplate(clientCredentialsResourceDetails);

    }

    /**
     * 获取token
     * @return OAuth2AccessToken
     * @throws UserRedirectRequiredException
     */
    public synchronized OAuth2AccessToken getAccessToken() throws UserRedirectRequiredException {
        // The token is empty before the first fetch, so the first call always runs isOauthServer()
        // here and sets the flag that checkToken reads on later calls.
        if(StringUtils.isEmpty(token)){
            if(isOauthServer()){
                return localServerGetAccessToken();
            }else{
                return remoteGetAccessToken();
            }
        }else{
            //校验令牌
            checkToken(token);
            // checkToken may have replaced this field with a renewed token, so it is read only
            // after the check.
            return oAuth2AccessToken;
        }
    }

    /**
     * 是否为token服务器，如果有config则为token服务器
     * @return boolean
     */
    private boolean isOauthServer() {
        // The result is stored in the field because checkToken reads the flag rather than calling
        // this method.
        isOauthServer = securityBeanConfig != null;
        return isOauthServer;
    }

    /**
     * 如果项目是token服务器，客户端登录需要给自己服务器颁发token
     * @return OAuth2AccessToken
     */
    public OAuth2AccessToken localServerGetAccessToken() {
        AuthorizationServerTokenServices tokenService = securityBeanConfig.getAuthorizationServerTokenServices();
        ClientDetails client = securityBeanConfig.getClientDetailsService().loadClientByClientId(resource.getClientId());
        Collection<GrantedAuthority> authorities = client.getAuthorities();
        Set<String> resourceIds = client.getResourceIds();
        Set<String> scope = client.getScope();
        // The request is approved and built for the client itself with no user; the request
        // parameters, redirect URI, response types and extensions are all null.
        OAuth2Request request = new OAuth2Request(null, resource.getClientId(), authorities, true, scope, resourceIds, null, null, null);
        // A null user authentication makes this a client-only authentication, as in the
        // client-credentials grant.
        OAuth2Authentication oAuth2Authentication = new OAuth2Authentication(request, null);
        // Reuses a stored token for this authentication while it is unexpired, so repeated calls do
        // not pile up tokens; createAccessToken replaces an expired one.
        OAuth2AccessToken accessToken = tokenService.getAccessToken(oAuth2Authentication);
        if(accessToken == null || accessToken.isExpired()) {
            accessToken = tokenService.createAccessToken(oAuth2Authentication);
        }
        setToken(accessToken);
        log.info("localServerGetAccessToken()===> token obtained");
        return accessToken;
    }

    /**
     * 设置token
     * @param accessToken token
     */
    private void setToken(OAuth2AccessToken accessToken) {
        oAuth2AccessToken = accessToken;
        // The non-empty string is what getAccessToken tests to decide that a token is cached.
        token             =  accessToken.getValue();
    }

    /**
     * 验证令牌是否正确
     * @param token 需要验证的token
     */
    public void checkToken(String token) {
        // Relies on the flag set by an earlier getAccessToken call; a direct call before that
        // takes the remote branch, because the flag defaults to false.
        if(isOauthServer) {
            AuthorizationServerTokenServices tokenService = securityBeanConfig.getAuthorizationServerTokenServices();
            // Only DefaultTokenServices is read back by value here; with other token services the
            // cached token is not checked at all.
            if(tokenService instanceof DefaultTokenServices){
                DefaultTokenServices tokenServices = (DefaultTokenServices) tokenService;
                OAuth2AccessToken     accToken      = tokenServices.readAccessToken(token);
                if(accToken == null || accToken.isExpired()) {
                    log.error("checkToken()=>校验令牌失败：{}","调用本地服务重新获取token");
                    // The renewed token is stored through setToken, so getAccessToken returns the
                    // new object.
                    localServerGetAccessToken();
                }
            }
        } else {
            if(Objects.nonNull(tokenApi)) {
                // Sends the cached field rather than the parameter; the two match when the call
                // comes from getAccessToken.
                Map<String, Object> result = tokenApi.checkToken(this.token);
                log.info("tokenApi.checkToken(): {}", result);
                // A valid check result carries client_id; if it is absent, the token is treated as
                // rejected, cleared from the template's cache and fetched again.
                Object clientId = result.get("client_id");
                if(Objects.isNull(clientId)) {
                    // Clearing the context makes the template request a new token rather than
                    // return its stored one, if the fetch falls back to it.
                    oAuth2RestTemplate.getOAuth2ClientContext().setAccessToken(null);
                    remoteGetAccessToken();
                }
            }
            // Runs even after a renewal above, and then tests the newly stored token's expiry.
            if(oAuth2AccessToken.isExpired()) {
                oAuth2RestTemplate.getOAuth2ClientContext().setAccessToken(null);
                remoteGetAccessToken();
            }
        }
    }

    /**
     * 需要从远程获取token，如果配置了feign客户端，那么将使用feign客户端获取token。
     * @return OAuth2AccessToken
     */
    public OAuth2AccessToken remoteGetAccessToken() {
        // Tries the Feign path first; a null body falls through to the rest template.
        if(Objects.nonNull(tokenApi)){
            OAuth2AccessToken accessToken = feignClientGetAccessToken();
            if(Objects.nonNull(accessToken)){
                setToken(accessToken);
                return accessToken;
            }
        }
        OAuth2AccessToken accessToken = oAuth2RestTemplate.getAccessToken();
        setToken(accessToken);
        log.info("remoteGetAccessToken()===> token obtained");
        return accessToken;
    }


    /**
     * 通过feign客户端以客户端凭证向auth服务请求token
     * @return token
     */
    public OAuth2AccessToken feignClientGetAccessToken() {
        // Builds the token endpoint form, for example grant_type=client_credentials with this
        // client's id and secret.
        HashMap<String, String>	param = new HashMap<String, String>(4);
        param.put("grant_type", resource.getGrantType());
        param.put("client_id", resource.getClientId());
        param.put("client_secret", resource.getClientSecret());
        // The principal is named after the client id, with an empty password and no authorities.
        Principal principal = new UsernamePasswordAuthenticationToken(new User(resource.getClientId(), "", Collections.emptyList()), null);
        ResponseEntity<OAuth2AccessToken> result = tokenApi.getAccessToken(principal, param);
        log.info("feignClientGetAccessToken()===> {}",result.getStatusCode());
        // The body may be null, and then remoteGetAccessToken falls back to the rest template.
        return result.getBody();
    }
}
