package kros.common.tariff.primitives;

import java.util.TimeZone;

import kros.common.exceptions.OutOfBufferException;
import kros.common.toolbox.ByteBuffer;

public class CompanyPhone {

    
    public CompanyPhone() {
        
    }
    
    
    private String number = "";
    private String comment = "";

    
    /**
     * Получить номер телефона
     * @return 
     */
    public String getNumber() {
        return number;
    }

    /**
     * Задать номер телефона
     * @param number номер телефона
     */
    public void setNumber(String number) {
        this.number = number;
    }

    
    /**
     * Получить комментарий к номеру телефона
     * @return 
     */
    public String getComment() {
        return comment;
    }

    /**
     * Задать комментарий к номеру телефона
     * @param comment комментарий к номеру телефона
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    
    /**
     * Получить строкой
     * @return 
     */
    @Override
    public String toString() {
        return getNormalized() + (comment.isEmpty() ? "" : " " + comment);
    }
    
    
    /**
     * Получить нормализованный номер
     * @return 
     */
    public String getNormalized() {
        String dst = "";
        for (int i=0; i<number.length(); i++) if (Character.isDigit(number.charAt(i))) dst += number.charAt(i);
        if ((dst.length() >= 11) && ((dst.charAt(0) == '7') || (dst.charAt(0) == '8'))) dst = "+7" + dst.substring(1);
        if ((dst.length() == 12) && (dst.charAt(0) == '+')) dst = dst.substring(0, 2) + " " +
                dst.substring(2, 5) + " " + dst.substring(5, 8) + "-" + dst.substring(8, 10) + "-" +
                dst.substring(10);
        return dst;
    }

    
    /**
     * Сериализация
     * @param tz
     * @return 
     */
    public ByteBuffer pack(TimeZone tz) {
        ByteBuffer packet = new ByteBuffer().
                putString(number).
                putString(comment);
        return packet.createMarked();
    }
    
    
    /**
     * Разбор пакета
     * @param packet
     * @return = this
     */
    public CompanyPhone apply(ByteBuffer packet) {
        try {
            packet.mark();
            number = packet.getString();
            comment = packet.getString();
        }  catch (OutOfBufferException e) {
            return this;
        }  finally {
            packet.release();
        }
        return this;
    }
    
}
