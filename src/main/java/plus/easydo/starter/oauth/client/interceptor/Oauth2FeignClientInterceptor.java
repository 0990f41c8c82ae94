/*
 * Adds an Authorization header with a Bearer token to each outgoing Feign request, taking the
 * token value from the injected CustomizeClientServer, which caches and renews it.
 */
package plus.easydo.starter.oauth.client.interceptor;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import javax.annotation.Resource;

import plus.easydo.starter.oauth.client.service.CustomizeClientServer;

/**
 * 为 feign 请求添加 Bearer token 请求头
 */
public class Oauth2FeignClientInterceptor implements RequestInterceptor {

    private static final String AUTHORIZATION_HEADER = "Authorization";

    private static final String BEARER_TOKEN_TYPE = "Bearer";

    @Resource
    private  CustomizeClientServer customizeClientServer;

    @Override
    public void apply(RequestTemplate requestTemplate) {
        // getAccessToken runs for each request, and the header reads, for example, "Bearer
        // abc123".
        requestTemplate.header(AUTHORIZATION_HEADER,
                String.format("%s %s", BEARER_TOKEN_TYPE, customizeClientServer.getAccessToken().getValue()));
    }
}
