package ru.solnovex.epps.toolbox;

/** результат операции */
public enum EPPSResult {
        FAIL,
        OK,
        TODO // пока не готовы функции
}
