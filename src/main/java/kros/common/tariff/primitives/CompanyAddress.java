package kros.common.tariff.primitives;

import java.util.TimeZone;

import kros.common.exceptions.OutOfBufferException;
import kros.common.toolbox.ByteBuffer;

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
     * Получить почтовый индекс
     * @return 
     */
    public String getZip() {
        return zip;
    }

    /**
     * Задать почтовый индекс
     * @param zip почтовый индекс
     */
    public void setZip(String zip) {
        this.zip = zip;
    }

    /**
     * Получить регион
     * @return 
     */
    public String getRegion() {
        return region;
    }

    /**
     * Задать регион
     * @param region регион
     */
    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * Получить населенный пункт
     * @return 
     */
    public String getCity() {
        return city;
    }

    /**
     * Задать населенный пункт
     * @param city населенный пункт
     */
    public void setCity(String city) {
        this.city = city;
    }

    /**
     * Получить улицу
     * @return 
     */
    public String getStreet() {
        return street;
    }

    /**
     * Задать улицу
     * @param street улица
     */
    public void setStreet(String street) {
        this.street = street;
    }

    /**
     * Получить дом (корпус, строение)
     * @return 
     */
    public String getHouse() {
        return house;
    }

    /**
     * Задать дом (корпус, строение)
     * @param house дом
     */
    public void setHouse(String house) {
        this.house = house;
    }

    /**
     * Получить офис (квартиру)
     * @return 
     */
    public String getOffice() {
        return office;
    }

    /**
     * Задать офис (квартиру)
     * @param office офис
     */
    public void setOffice(String office) {
        this.office = office;
    }

    
    /**
     * Получить строкой
     * @return 
     */
    @Override
    public String toString() {
        String dst = "";
        for (String s : new String[] {zip, region, city, street, house, office}) {
            if ((s != null) && !s.isEmpty()) dst += (dst.isEmpty() ? "" : ", ") + s;
        }
        return dst;
    }

    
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
