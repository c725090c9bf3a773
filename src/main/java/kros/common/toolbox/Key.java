package kros.common.toolbox;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Лицензионный ключ сервера.
 *
 * Ключ бывает двух видов:
 * - ключ в памяти (адрес, владелец, дата выдачи, дата окончания): бесплатный ключ,
 *   тестовая лицензия от сервера лицензирования;
 * - ключ из файла *.key в рабочей папке, которым подписывается запрос сервера лицензирования.
 *
 * Дата окончания new Date(0) означает "без ограничений" (бесплатный ключ из Root.init).
 *
 * Формат файла ключа и алгоритм подписи в коде проекта не заданы. Принято самое простое
 * прочтение (допущение, должно совпасть с сервером лицензирования):
 * файл ключа - текстовый файл java.util.Properties в UTF-8 с полями
 * <pre>
 * owner.address=адрес владельца лицензии
 * real.address=второй допустимый адрес (необязательно, по умолчанию owner.address)
 * owner.name=владелец лицензии
 * generated=дата выдачи, yyyy-MM-dd или yyyy-MM-dd HH:mm:ss
 * expired=дата окончания в том же виде, или 0 - без ограничений
 * key.algorithm=алгоритм закрытого ключа JCA (необязательно, по умолчанию RSA)
 * signature.algorithm=алгоритм подписи JCA (необязательно, по умолчанию SHA256withRSA)
 * signature.provider=провайдер JCA (необязательно)
 * private.key=закрытый ключ PKCS#8 (DER) в Base64
 * </pre>
 * Поля generated и expired обязательны. Поля файла лишь описывают ключ; подлинность
 * ключа проверяет сервер лицензирования по подписи signPacket().
 * Шифрование AES (encryptAes/decryptAes) также не задано кодом; принято:
 * ключ AES-128 = MD5(пароль в UTF-8), AES/ECB/PKCS5Padding.
 * Файлов ключей проект не поставляет.
 *
 * Объект неизменяемый.
 */
public class Key {

    private final String ownerAddress;
    private final String realAddress;
    private final String ownerName;
    private final Date generated;
    private final Date expired;
    private final String fileName;
    private final byte[] privateKey;
    private final String keyAlgorithm;
    private final String signatureAlgorithm;
    private final String signatureProvider;

    
    /**
     * Ключ в памяти
     * @param ownerAddress адрес владельца лицензии
     * @param ownerName владелец лицензии
     * @param generated дата выдачи (активации)
     * @param expired дата окончания, new Date(0) - без ограничений
     */
    public Key(String ownerAddress, String ownerName, Date generated, Date expired) {
        this.ownerAddress = ownerAddress == null ? "" : ownerAddress;
        this.realAddress = this.ownerAddress;
        this.ownerName = ownerName == null ? "" : ownerName;
        this.generated = generated == null ? null : new Date(generated.getTime());
        this.expired = expired == null ? null : new Date(expired.getTime());
        this.fileName = "";
        this.privateKey = null;
        this.keyAlgorithm = null;
        this.signatureAlgorithm = null;
        this.signatureProvider = null;
    }

    /**
     * Ключ из файла
     * @param path полный путь к файлу *.key
     * @throws java.io.FileNotFoundException файла нет
     * @throws IOException файл не читается или в нём нет обязательного поля
     */
    public Key(String path) throws IOException {
        File file = new File(path);
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        this.fileName = file.getName();
        this.ownerAddress = p.getProperty("owner.address", "").trim();
        this.realAddress = p.getProperty("real.address", this.ownerAddress).trim();
        this.ownerName = p.getProperty("owner.name", "").trim();
        this.generated = parseDate(p, "generated");
        this.expired = parseDate(p, "expired");
        this.keyAlgorithm = p.getProperty("key.algorithm", "RSA").trim();
        this.signatureAlgorithm = p.getProperty("signature.algorithm", "SHA256withRSA").trim();
        this.signatureProvider = p.getProperty("signature.provider", "").trim();
        String pk = p.getProperty("private.key", "").replaceAll("\\s", "");
        if (pk.isEmpty()) {
            throw new IOException("Нет закрытого ключа в файле лицензии " + fileName);
        }
        try {
            this.privateKey = Base64.getDecoder().decode(pk);
        } catch (IllegalArgumentException e) {
            throw new IOException("Ошибочный закрытый ключ в файле лицензии " + fileName, e);
        }
    }

    private Date parseDate(Properties p, String name) throws IOException {
        String s = p.getProperty(name);
        if (s == null || s.trim().isEmpty()) {
            throw new IOException("Нет поля " + name + " в файле лицензии " + fileName);
        }
        s = s.trim();
        if (s.equals("0")) {
            return new Date(0);
        }
        try {
            SimpleDateFormat f = new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
            f.setLenient(false);
            return f.parse(s);
        } catch (ParseException e) {
            throw new IOException("Ошибочное поле " + name + " в файле лицензии " + fileName + ": " + s, e);
        }
    }

    
    /**
     * Срок лицензии истёк: дата окончания прошла (по часам системы).
     * Дата new Date(0) - без ограничений; ключ без даты окончания считается истёкшим.
     * @return признак
     */
    public boolean isExpired() {
        if (expired == null) return true;
        if (expired.getTime() == 0) return false;
        return System.currentTimeMillis() > expired.getTime();
    }

    public String getOwnerAddress() {
        return ownerAddress;
    }

    public String getRealAddress() {
        return realAddress;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public Date getGenerated() {
        return generated == null ? null : new Date(generated.getTime());
    }

    public Date getExpired() {
        return expired == null ? null : new Date(expired.getTime());
    }

    /**
     * @return имя файла ключа без пути, "" для ключа в памяти
     */
    public String getFileName() {
        return fileName;
    }

    
    /**
     * Подписать запрос сервера лицензирования закрытым ключом из файла
     * @param challenge данные от сервера
     * @return подпись
     */
    public byte[] signPacket(byte[] challenge) throws NoSuchAlgorithmException, InvalidKeySpecException,
            NoSuchProviderException, InvalidKeyException, SignatureException {
        if (privateKey == null) {
            throw new InvalidKeyException("Ключ без закрытого ключа (не из файла) не может подписывать");
        }
        PrivateKey pk;
        Signature s;
        if (signatureProvider.isEmpty()) {
            pk = KeyFactory.getInstance(keyAlgorithm).generatePrivate(new PKCS8EncodedKeySpec(privateKey));
            s = Signature.getInstance(signatureAlgorithm);
        } else {
            pk = KeyFactory.getInstance(keyAlgorithm, signatureProvider).generatePrivate(new PKCS8EncodedKeySpec(privateKey));
            s = Signature.getInstance(signatureAlgorithm, signatureProvider);
        }
        s.initSign(pk);
        s.update(challenge);
        return s.sign();
    }

    /**
     * Зашифровать данные паролем
     * @param password пароль
     * @param data данные
     * @return шифротекст
     */
    public byte[] encryptAes(String password, byte[] data) throws GeneralSecurityException {
        return aes(Cipher.ENCRYPT_MODE, password, data);
    }

    /**
     * Расшифровать данные паролем
     * @param password пароль
     * @param data шифротекст
     * @return данные
     */
    public byte[] decryptAes(String password, byte[] data) throws GeneralSecurityException {
        return aes(Cipher.DECRYPT_MODE, password, data);
    }

    private static byte[] aes(int mode, String password, byte[] data) throws GeneralSecurityException {
        if (password == null) {
            throw new InvalidKeyException("Нет пароля");
        }
        byte[] k = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(k, "AES"));
        return c.doFinal(data);
    }

    @Override
    public String toString() {
        return ownerName + " (" + ownerAddress + ")" + (fileName.isEmpty() ? "" : " " + fileName);
    }
}
