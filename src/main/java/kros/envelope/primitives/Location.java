package kros.envelope.primitives;

/**
 * Координаты, переданные устройством в конверте (сообщение "ЛОК").
 * Источник координат - признак из сообщения устройства,
 * широта и долгота в градусах (N и E положительные, S и W отрицательные).
 */
public class Location extends kros.common.primitives.Location {

    private static final long serialVersionUID = 1L;

    public Location() {
    }
}
