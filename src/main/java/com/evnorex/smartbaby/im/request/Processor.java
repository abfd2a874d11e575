/*
 * Contract for one remote call: ProcessorTask calls processRequest, which reports failure by
 * throwing ServiceError, and then reads getResponseBody whether or not that call failed.
 */
package com.evnorex.smartbaby.im.request;

public abstract class Processor {
  /**
   * 子类实现真正请求动作的处理方法
   * 
   * @throws ServiceError
   */
  public abstract void processRequest() throws ServiceError;

  /**
   * 返回服务器端响应值对象
   * 
   * @return
   */
  public abstract Object getResponseBody();

  /**
   * 取消任务执行
   * 
   * @return
   */
  public abstract boolean cancel();

  /**
   * 返回任务执行延迟毫秒数
   * 
   * @return
   */
  public abstract long getDelayMillis();
}
