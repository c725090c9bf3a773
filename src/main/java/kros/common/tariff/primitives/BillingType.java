package kros.common.tariff.primitives;

/**
 * Тип биллинга
 */
public enum BillingType {
    
    /**
     * тип не определен
     */
    ALL,
    
    
    SATURN,
    
    
    JUPITER,
    
    
    /**
     * Другие приборы
     */
    OTHER,
    
    
    TK,
    
    
    /**
     * Микроконтроллер МИКГО
     */
    UMKA
    
}
