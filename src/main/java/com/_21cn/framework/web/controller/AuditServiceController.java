package com._21cn.framework.web.controller;

import com._21cn.framework.service.AdvancedAuditService;
import com._21cn.framework.service.AuditService;
import com._21cn.framework.util.PageList;
import com._21cn.framework.web.HttpRequestInfo;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class AuditServiceController implements Controller
{

  private Logger log = Logger.getLogger(getClass());
  private AuditService auditService;// 审核服务

  @Override
  public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response)
      throws Exception
  {
    HttpRequestInfo info = new HttpRequestInfo(request);
    // All values of the chosen parameter are taken, e.g. ?contentId=3&contentId=7 gives ["3","7"].
    String idName = info.getParameter("idName", "contentId");
    String[] params = request.getParameterValues(idName);
    int auditFlag = info.getIntParameter("auditFlag", 0);
    // The caller's returnUrl is used only after redirectTarget accepts it; otherwise the
    // configured returnUrl applies.
    String view = info.getParameter("returnUrl", returnUrl);
    // todo: get,audit,delete,addBlackList
    String todo = info.getParameter("todo", "audit");
    Map<String, Object> model = new HashMap<String, Object>();
    // "get" needs no ids, so it is handled before the id check; the current URL goes into the
    // model so the list view can link back to this page.
    if (todo.equalsIgnoreCase("get"))
    {
      int pageNo = info.getIntParameter("pageNo", 1);
      int pageSize = info.getIntParameter("pageSize", 20);
      PageList result = auditService.getAudited(auditFlag, pageNo, pageSize);
      model.put("returnUrl", info.getUrl());
      model.put("result", result);
      return new ModelAndView(listView, model);
    }
    if (params == null || params.length == 0)
    {
      log.warn(" no  params:" + idName);
      model.put("errorMsg", idName + "参数无效");
      return new ModelAndView(errorView, model);
    }
    if (todo.equalsIgnoreCase("audit"))
    {
      auditService.audit(params, auditFlag);
    }
    else if (todo.equalsIgnoreCase("delete"))
    {
      // Delete and blacklist exist only on AdvancedAuditService; with a plain AuditService the
      // request gets the error view instead of a redirect.
      if (auditService instanceof AdvancedAuditService)
      {
        AdvancedAuditService advAuditService = (AdvancedAuditService) auditService;
        advAuditService.removeNotPassed(params);
      }
      else
      {
        log.warn(" auditService is not AdvancedAuditService, cannot removeNotPassed");
        model.put("errorMsg", "delete请求无效");
        return new ModelAndView(errorView, model);
      }
    }
    else if (todo.equalsIgnoreCase("addBlackList"))
    {
      if (auditService instanceof AdvancedAuditService)
      {
        AdvancedAuditService advAuditService = (AdvancedAuditService) auditService;
        advAuditService.addBlackList(params);
      }
      else
      {
        log.warn(" auditService is not AdvancedAuditService, cannot addBlackList");
        model.put("errorMsg", "addBlackList请求无效");
        return new ModelAndView(errorView, model);
      }
    }
    return new ModelAndView("redirect:" + redirectTarget(request, view));
  }

  /**
   * Keeps a target only if it is relative, with no scheme and no authority (e.g.
   * "/audit/list.do"). It also keeps an http or https URL whose host equals the request's server
   * name. A null target, an unparsable one, or a URL naming another host falls back to the
   * configured returnUrl.
   */
  private String redirectTarget(HttpServletRequest request, String target)
  {
    if (target == null)
    {
      return returnUrl;
    }
    try
    {
      URI uri = new URI(target);
      String scheme = uri.getScheme();
      // "//host/path" has an authority but no scheme, so it is not treated as relative.
      if (scheme == null && uri.getRawAuthority() == null)
      {
        return target;
      }
      if (scheme != null && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
          && uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName()))
      {
        return target;
      }
    }
    catch (URISyntaxException e)
    {
      log.warn(" invalid returnUrl:" + target);
    }
    return returnUrl;
  }

  public String getErrorView()
  {
    return errorView;
  }

  public void setErrorView(String errorView)
  {
    this.errorView = errorView;
  }

  public AuditService getAuditService()
  {
    return auditService;
  }

  public void setAuditService(AuditService auditService)
  {
    this.auditService = auditService;
  }

  public String getReturnUrl()
  {
    return returnUrl;
  }

  public void setReturnUrl(String returnUrl)
  {
    this.returnUrl = returnUrl;
  }

  public String getListView()
  {
    return listView;
  }

  public void setListView(String listView)
  {
    this.listView = listView;
  }

  /**
   * Shown when ids are missing or the service cannot delete or blacklist.
   */
  private String errorView;// 错误界面
  private String listView;// 审核列表界面
  private String returnUrl;
}
