package kros.common.tariff.primitives;

import java.util.TimeZone;

import kros.common.exceptions.OutOfBufferException;
import kros.common.toolbox.ByteBuffer;

/**
 * Почтовый адрес компании (CompanyInfo). Состав полей кодом не задан: принято - индекс, регион, город, улица,
 * дом, офис; упаковка и разбор - как у CompanyPhone.
 */
public class CompanyAddress {

    
    public CompanyAddress() {
        
    }
    
    
    private String zip = "";
    private String region = "";
    private String city = "";
    private String street = "";
    private String house = "";
    private String office = "";

    
    /**
     * Сериализация
     * @param tz
     * @return 
     */
    public ByteBuffer pack(TimeZone tz) {
        ByteBuffer packet = new ByteBuffer().
                putString(zip).
                putString(region).
                putString(city).
                putString(street).
                putString(house).
                putString(office);
        return packet.createMarked();
    }
    
    
    /**
     * Разбор пакета
     * @param packet
     * @return = this
     */
    public CompanyAddress apply(ByteBuffer packet) {
        try {
            packet.mark();
            zip = packet.getString();
            region = packet.getString();
            city = packet.getString();
            street = packet.getString();
            house = packet.getString();
            office = packet.getString();
        }  catch (OutOfBufferException e) {
            return this;
        }  finally {
            packet.release();
        }
        return this;
    }
    
}
