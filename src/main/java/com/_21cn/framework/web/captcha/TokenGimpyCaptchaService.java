/*
 * Serves image captchas guarded by a request token. getToken hashes the client IP, User-Agent and
 * a timestamp, and getCaptchaHtml embeds that token in a hidden field and in the image URL.
 * getCaptchaChallenge checks the IP limits and the token, draws a Gimpy captcha and stores its
 * answer under the token in tokenValidator. validateResponse then checks the IP limits and
 * compares the submitted answer with the stored one. Either validator may be null, which skips its
 * checks, and three atomic counters record images served and right and wrong answers.
 */
package com._21cn.framework.web.captcha;

import com._21cn.framework.util.StringUtil;
import com._21cn.framework.web.HttpRequestInfo;
import com.octo.captcha.engine.CaptchaEngine;
import com.octo.captcha.image.gimpy.Gimpy;
import com.octo.captcha.service.CaptchaServiceException;

import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 基于token对请求合法性进行验证的验证码服务类
 */
public class TokenGimpyCaptchaService implements CaptchaService {
    protected Logger log = Logger.getLogger(this.getClass());

    /** 验证码引擎 */ 
    protected CaptchaEngine engine = null;

    /** IP验证器 */
    protected RequestValidator ipValidator = null;
    /** 客户端验证器，校验IP、user-agent组成的token */
    protected RequestValidator tokenValidator = null;
    
    /** 校验请求次数 */
    private AtomicInteger challengeCount = new AtomicInteger(0);
    /** 正确次数 */
    private AtomicInteger correctCount = new AtomicInteger(0);
    /** 错误次数 */
    private AtomicInteger uncorrectCount = new AtomicInteger(0);
    
    /**
     * Returned in place of a captcha whenever a request is refused; drawn once in the constructor.
     */
    private BufferedImage defaultImg;

    public TokenGimpyCaptchaService() {
        this(CustomListImageCaptchaEngine.getInstance());
    }

    public TokenGimpyCaptchaService(CaptchaEngine captchaEngine) {
        if(captchaEngine == null ){
            throw new IllegalArgumentException("CaptchaEngine can't be null");
        }
        this.engine = captchaEngine;
        defaultImg = CustomListImageCaptchaEngine.makeDefaultImage("Invalid Request...");
        log.info("Init " + engine.getClass().getName());
    }
 
	
	/* (non-Javadoc)
	 * @see com._21cn.framework.web.captcha.CaptchaService#getToken(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public String getToken(HttpServletRequest request) {
		// Uses the current time, so each call normally yields a different token.
		return getToken(new HttpRequestInfo(request), System.currentTimeMillis());
	}
	
	protected String getToken(HttpRequestInfo reqInfo, long time){
		String userAgent = reqInfo.getHeader("User-Agent","");

        String userIp = reqInfo.getUserIp();
        StringBuilder sb = new StringBuilder();
        // Joined as ip.userAgent.time before hashing; validateChallengeToken rebuilds the same
        // string, so a token only matches from the same IP and User-Agent.
        sb.append(userIp).append(".").append(userAgent);
        sb.append(".").append(time);
        String token = StringUtil.md5(sb.toString(), "captchaService");
        // The issue time is appended in base 36 so it can be recovered later; time 1000, for
        // example, adds rs. With time 0 nothing is appended.
        if(time > 0){
        	token = token + Long.toString(time, 36);
        }
        log.debug("token:" + token + ", ip:" + reqInfo.getUserIp() + 
        		", time:" + time + ", userAgent:" + userAgent);
        return token;
	}

	protected boolean validateChallengeToken(HttpRequestInfo reqInfo){
		// Reads the token from the image URL parameter written by getCaptchaHtml.
		String captchaToken = reqInfo.getParameter("token", "");
        String referer = reqInfo.getHeader("Referer","");

        // Requests whose Referer is missing or lacks the expected host text are refused before the
        // token is examined.
        if(StringUtil.isEmpty(referer) || referer.indexOf("portal.example") < 0){
        	log.warn("invalid request: referer:" + referer);
        	return false;
        }
        
        if(StringUtil.isEmpty(captchaToken) || captchaToken.length() < 32){
        	log.warn("invalid request: captchaToken:" + captchaToken);
        	return false;
        }
		long time = 0;
        // Characters after the first 32 are the base-36 issue time; a suffix that is not base 36
        // makes parseLong throw NumberFormatException, which is not caught here. With
        // expireSeconds 120, a time of 1000000 expires once now exceeds 1120000.
        if(captchaToken.length() > 32){
        	time = Long.parseLong(captchaToken.substring(32), 36);
            if(tokenValidator != null && (time + (tokenValidator.getExpireSeconds()*1000)) < System.currentTimeMillis()){
            	log.warn("invalid request: expired captchaToken:" + captchaToken);
        		return false;
            }
        }
        // Recomputes the token for this request with the recovered time and compares ignoring
        // case; a token of exactly 32 characters is checked with time 0.
        String token = getToken(reqInfo, time);
        return captchaToken.equalsIgnoreCase(token);
	}
    /*
     * (non-Javadoc)
     * @see com._21cn.framework.web.captcha.CaptchaService#validateResponse(javax.servlet.http.HttpServletRequest, java.lang.String)
     */
    @Override
    public boolean validateResponse(HttpServletRequest request, String userResponse) {
        HttpRequestInfo reqInfo = new HttpRequestInfo(request);
        String userIp = reqInfo.getUserIp();
        // The answer is looked up under the hidden captchaToken field, not under the token URL
        // parameter.
        String captchaToken = reqInfo.getParameter("captchaToken", "");
        log.debug("captchaToken:" + captchaToken);
	
        boolean validated = true;
        try {
	        if(ipValidator != null){
	        	// Compares the IP with itself, so it passes whenever the IP was challenged and its
	        	// attempt limits allow.
	        	validated = ipValidator.validate(userIp);
	        }
	        if(validated && tokenValidator != null){
	        	validated = tokenValidator.validate(captchaToken, userResponse);        	
	        }
	        if(validated){
            	this.correctCount.incrementAndGet();
            }else{
            	this.uncorrectCount.incrementAndGet();
            }        
        } catch (CaptchaServiceException e) {
            validated = false;
            e.printStackTrace();
        }
        return validated;
    }

    /*
	(non-Javadoc)
	 * @see com._21cn.framework.web.captcha.CaptchaService#getCaptchaHtml()
	 */
	@Override
	public String getCaptchaHtml(HttpServletRequest request, String captchaSrc, String imgId, int imgWidth ,int imgHeight) {
		// A new token is issued for each page render.
		String token = getToken(request);
	   if(StringUtil.isEmpty(captchaSrc)){
		   captchaSrc = "/common/jcaptcha";
	   }
	   // imgId also completes the script function name, so several captchas on one page each get
	   // their own reload function.
	   if(imgId == null){
		   imgId = "";
	   }
	   StringBuilder sb = new StringBuilder();
	   sb.append("<script>\n");
	   sb.append("function reloadCaptcha" + imgId +"(){\n");
	   // Uses & when captchaSrc already has a query string; rnd carries the current time so the
	   // browser fetches a fresh image.
	   sb.append("\tdocument.getElementById('").append(imgId).append("').src='")
	   .append(captchaSrc).append(((captchaSrc.indexOf('?') > 0) ? "&" : "?"))
	   .append("token=").append(token).append("&rnd='+new Date().getTime();\n");
	   sb.append("}\n");
	   sb.append("</script>\n");
	   
	   // This field name matches what validateResponse reads, while the image URL passes the same
	   // token as token for getCaptchaChallenge.
	   sb.append("<input type='hidden' name='captchaToken' value='").append(token).append("'>\n");
	   sb.append("<img style='cursor:pointer;' id='").append(imgId).append("'");
	   sb.append(" src='").append(captchaSrc).append(((captchaSrc.indexOf('?') > 0) ? "&" : "?"))
	   .append("token=").append(token).append("'");
	   // A size of zero or less omits the attribute.
	   if(imgWidth > 0){
		   sb.append(" width='").append(imgWidth).append("'");
	   }
	   if(imgHeight > 0){
		   sb.append(" height='").append(imgHeight).append("'");
	   }
	   sb.append(" onclick='reloadCaptcha").append(imgId).append("();'");
	   sb.append("> <a href='javascript:reloadCaptcha").append(imgId).append("();'>看不清？</a>");
       return sb.toString();
	}
	
    /*
     * (non-Javadoc)
     * @see com._21cn.framework.web.captcha.CaptchaService#getCaptchaChallenge(javax.servlet.http.HttpServletRequest)
     */
	@Override
    public BufferedImage getCaptchaChallenge(HttpServletRequest request) {
        HttpRequestInfo reqInfo = new HttpRequestInfo(request);
        String captchaToken = reqInfo.getParameter("token", "");
        String userIp = reqInfo.getUserIp();
        
        boolean validated = true;
        if(ipValidator != null){
        	// Counts the image request against the client IP before the token is checked, so
        	// refused requests still use up the IP's challenges.
        	validated = ipValidator.challenge(userIp);
        }
        if(validated){
        	validated = validateChallengeToken(reqInfo);
        }

        // Refusals return the placeholder image rather than failing the request.
        if(!validated){
        	log.warn("invalid request: captchaToken:" + captchaToken + ",ip:" + userIp);
        	return defaultImg;
        }
        
        // The engine must yield Gimpy captchas, or this cast throws ClassCastException.
        Gimpy captcha = (Gimpy)engine.getNextCaptcha(request.getLocale());
        if(tokenValidator != null){
        	// Stores the new answer under the token; a reload replaces the answer and resets its
        	// attempts, and going past the token's challenge limits yields the placeholder.
        	validated = tokenValidator.challenge(captchaToken, captcha.getResponse());
        }
        if(!validated){
        	log.warn("invalid request: captchaToken:" + captchaToken + ",ip:" + userIp);
        	return defaultImg;
        }

        // Counted only when a real captcha image is returned.
        challengeCount.incrementAndGet();
        return captcha.getImageChallenge();
    }

    public CaptchaEngine getCaptchaEngine() {
        return engine;
    }
    
    /**
     * Has no effect unless the engine is a CustomListImageCaptchaEngine; in that case the getter
     * below returns 0.
     */
    public void setCaptchaFactoryType(int type){
    	if(engine instanceof CustomListImageCaptchaEngine){
    		((CustomListImageCaptchaEngine)engine).setFactoryType(type);
    	}
    }
    
    public int getCaptchaFactoryType(){
    	if(engine instanceof CustomListImageCaptchaEngine){
    		return ((CustomListImageCaptchaEngine)engine).getFactoryType();
    	}
    	return 0;
    }

    /**
     * Replacing the engine keeps the defaultImg built by the constructor.
     */
    public void setCaptchaEngine(CaptchaEngine engine) {
        this.engine = engine;
    }

	public RequestValidator getIpValidator() {
		return ipValidator;
	}

	public void setIpValidator(RequestValidator ipValidator) {
		this.ipValidator = ipValidator;
	}
	
	public RequestValidator getTokenValidator() {
		return tokenValidator;
	}

	/**
	 * Passing null turns off the token checks in both challenge and validation.
	 */
	public void setTokenValidator(RequestValidator tokenValidator) {
		this.tokenValidator = tokenValidator;
	}
	
	/**
	 * Clears only these statistics; the validators keep their per-key state.
	 */
	public void resetCount(){
		this.challengeCount.set(0);
		this.correctCount.set(0);
		this.uncorrectCount.set(0);
	}

	public int getChallengeCount() {
		return this.challengeCount.get();
	}

	public int getCorrectCount() {
		return this.correctCount.get();
	}
	
	public int getUncorrectCount() {
		return this.uncorrectCount.get();
	}
}
