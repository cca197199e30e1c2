package com._21cn.framework.service.event;

/**
 * 服务的事件处理者，由BaseService.getEventHandler()返回
 */
public interface ServiceEventHandler {
}
