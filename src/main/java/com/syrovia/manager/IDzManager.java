package com.syrovia.manager;

/**
 * 各个管理器（单例或静态类）的标记接口。
 * <p>管理器各自提供静态的 init/fini，这里不声明任何方法。
 */
public interface IDzManager {
}
