package kros.common.toolbox;

/**
 * Получатель сигнала об изменении настроек (настройки нужно сохранить)
 */
@FunctionalInterface
public interface SaveSettingsMonitor {

    /**
     * Настройки изменились, нужно запланировать запись
     */
    void saveSettingsSignal();
}
