package plus.easydo.starter.oauth.api;

import java.security.Principal;
import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.ResponseEntity;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 授权服务器令牌端点的 feign 客户端
 */
@FeignClient(name = "tokenApi", url = "${security.oauth2.client.server-uri}")
public interface TokenApi {

    /**
     * 获取token
     * @param principal 调用者
     * @param parameters grant_type、client_id、client_secret
     * @return OAuth2AccessToken
     */
    @PostMapping("/oauth/token")
    ResponseEntity<OAuth2AccessToken> getAccessToken(Principal principal, @RequestParam Map<String, String> parameters);

    /**
     * 校验token
     * @param token 需要校验的token
     * @return 校验结果，有效时含 client_id
     */
    @PostMapping("/oauth/check_token")
    Map<String, Object> checkToken(@RequestParam("token") String token);
}
