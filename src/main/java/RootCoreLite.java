/*
 * Implements the lite core interface. It holds a license key, uses that key to gate driver
 * creation and update-server requests, and downloads and installs server upgrades over HTTP. init
 * stores the key, or clears it after checking expiry and the tariff period. Every network method
 * and requestObject check validKey first and throw LicenseErrorException when it is null. Each
 * request is a binary packet: an opcode byte, a length word, the nest string, optional fields and
 * the owner address in windows-1251. The packet is Base64-encoded into a query parameter, and the
 * reply is JSON whose numeric code 0 means success and whose data field is Base64. An upgrade asks
 * for a part count, then a total size, then each part in order, unpacks the assembled zip into a
 * temporary folder as a check, and finally unpacks it again over the working directory.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kros.common.exceptions.LicenseErrorException;
import kros.common.interfaces.IRootCore;
import kros.common.server.settings.Settings;
import kros.common.tariff.interfaces.ITariff;
import kros.common.tariff.interfaces.ITariffOption;
import kros.common.toolbox.ByteBuffer;
import kros.common.toolbox.HttpHelper;
import kros.common.toolbox.JsonHelper;
import kros.common.toolbox.Key;
import kros.common.toolbox.Log;
import kros.common.toolbox.Reflect;
import kros.core.root.RCUdpRoot;
import kros.core.root.Root;

/**
 * Constructing an instance starts a background thread and publishes the instance as the static
 * singleton, so the most recently constructed instance is the one getInstance returns.
 */
public class RootCoreLite implements IRootCore, Runnable {
    /**
     * Timeout in milliseconds for each wait in run: 60000 ms is one minute.
     */
    private static final int CORE_ACTIVE_PERIOD = 60000;
    /**
     * Static, so each constructor call replaces it. run waits on and checks the interrupt flag of
     * whatever thread this field holds at that moment.
     */
    private static Thread thread;
    private static RootCoreLite instance;
    /**
     * Packed version: bits 24-31 are the major number, 16-23 the minor, 0-15 the release; see
     * getCurrentServerRelease.
     */
    private long serverVersion;
    private int serverRevision;
    /**
     * Volatile so a status set on one thread is seen by getServerStatus callers on other threads.
     */
    private volatile String serverStatus = "";
    private boolean testKey = false;
    /**
     * Null means no usable license: requestObjectsList then returns an empty array and the other
     * licensed methods throw LicenseErrorException.
     */
    private Key validKey = null;
    /**
     * A thread-safe queue handed out by getOutQueue; nothing in this class reads from it.
     */
    private final Queue<byte[]> outQueue = new LinkedBlockingQueue<byte[]>();
    /**
     * Held only for the getter and setter pair; upgradeServerVersion counts parts in its own local
     * variable instead.
     */
    private int partsCount = 0;
    /**
     * Held only for getUpgradeSize and setUpgradeSize; the download uses the local sz.
     */
    private long size = 0;

    /**
     * The thread starts before instance is assigned, so run may already be executing while
     * getInstance still returns the previous value.
     */
    public RootCoreLite() {
        super();
        thread = new Thread(this);
        thread.start();
        instance = this;
    }

    /**
     * Returns null until a constructor has run.
     */
    public static RootCoreLite getInstance() {
        return instance;
    }

    /**
     * Метод для установки версии сервера
     * @param ver Версия сервера
     * @param rel Релиз версии сервера
     */
    @Override
    public void setServerVersion(long ver, int rel) {
        // ver is the packed value decoded by getCurrentServerRelease; rel becomes a fourth
        // component there when it is non-zero.
        serverVersion = ver;
        serverRevision = rel;
    }
    
    /**
     * Метод для предоставления списка наименований классов драйверов из указанной библиотеки
     * @param libName Наименование библиотеки драйверов
     * @return Список наименований классов драйверов
     * @throws java.io.IOException
     * @throws java.lang.ClassNotFoundException
     */
    @Override
    public String[] requestObjectsList(String libName) throws IOException, ClassNotFoundException {
        // A set drops duplicate class names reported by Reflect, so the returned array's order is
        // unspecified. Without a key the result is empty rather than an exception.
        Set<String> ret = new HashSet<String>();
        if (validKey != null) {
            for (String s : Reflect.getDriverList(libName)) {
                ret.add(s);
            }
        }
        return ret.toArray(new String[ret.size()]);
    }

    /**
     * Метод для предоставления объектов драйверов
     * @param name Наименование класса драйвера
     * @param library Наименование библиотеки драйверов
     * @return Объект драйвера
     * @throws ClassNotFoundException
     * @throws InvocationTargetException
     * @throws InstantiationException
     * @throws IllegalAccessException
     */
    @Override
    public Object requestObject(String name, String library) throws ClassNotFoundException,
            InvocationTargetException, InstantiationException, IllegalAccessException, LicenseErrorException {
        if (validKey != null) {
            // Resolves the class by name alone; the library argument is not used here.
            Class c = Class.forName(name);
            // Invokes the first public constructor that getConstructors returns, with no
            // arguments. That order is unspecified, and a constructor that needs parameters makes
            // newInstance throw IllegalArgumentException.
            Object o = c.getConstructors()[0].newInstance();
            // The object is built before the tariff check, so its constructor runs even when the
            // tariff then rejects it.
            if (isObjectAllowed(o)) {
                return o;
            }
            else {
                throw new LicenseErrorException();
            }
        }
        else {
            throw new LicenseErrorException();
        }
    }

    /**
     * Метод для проверки возможности создания драйвера в соответствии с используемым тарифом
     * @param o Объект созданного драйвера
     * @return TRUE - возможность создания драйвера имеется, FALSE - возможность создания драйвера отсутствует
     */
    private boolean isObjectAllowed(Object o) {
        // Drivers are matched by simple class name, without package.
        String name = o.getClass().getSimpleName();
        ITariff t = Root.getInstance().getTariff();
        // No tariff, or a tariff with an empty driver list, allows every driver. With tariff
        // drivers {A, B} and name C, the result is true only if some tariff option lists C; with
        // no options it is false.
        if ((t != null) && (!t.getDrivers().isEmpty())) {
            if (!t.getDrivers().contains(name)) {
                if (Root.getInstance().getTariffOptions().isEmpty()) {
                    return false;
                }
                else {
                    for (ITariffOption to : Root.getInstance().getTariffOptions()) {
                        if (to.getDrivers().contains(name)) {
                            return true;
                        }
                    }
                }
                return false;
            }
            else {
                return true;
            }
        }
        else {
            return true;
        }
    }

    /**
     * Метод для получения последней версии сервера
     * @param nest Гнездо для получения версии
     * @param version Версия сервера
     * @return Массив, содержащий в себе версию сервера
     * @throws java.lang.Exception
     */
    @Override
    public synchronized String[] requestLastServerRelease(String nest, String version) throws Exception {
        if (validKey != null) {
            String addr = validKey.getOwnerAddress();
            String[] ver = new String[]{};
            // An empty or null version falls back to the current release, giving for example
            // "2.5@" plus the nest.
            String n = ((version != null) && (!version.isEmpty())) ? version : (getCurrentServerRelease());
            n += "@" + nest;
            // The length word holds n's length plus 2 plus the address length. The address is
            // appended as windows-1251 bytes, one byte per character in that charset.
            ByteBuffer packet = new ByteBuffer().putByte(0x61).putWord(n.length() + 2 + addr.length()).putString(n).append(addr.getBytes("windows-1251"));
            // The base URL comes from the server.root.url setting. This request has no retry,
            // unlike the upgrade requests that go through getUpgradeResponse.
            String resp = HttpHelper.httpRequest(Settings.getInstance().get("server.root.url", "http://updates.example") + "/query/index.php?packet=" + packet.toBase64(), null, "UTF8");
            Map<String, Object> response = JsonHelper.parseJsonPacket(TimeZone.getDefault(), resp, Map.class);
            if (((Double)response.get("code")).doubleValue() == 0) {
                // On success, data decodes to windows-1251 text split on commas; "2.6.1,2.6.0"
                // gives two entries.
                ver = new String(ByteBuffer.fromBase64((String)response.get("data")).getBuffer(), "windows-1251").split(",");
            }
            else {
                // On a non-zero code, data carries an error text that is logged and shown, and the
                // empty array is returned instead of an exception.
                Log.log("root", "upgrade").warn("ROOT_GET_SERVER_VERSION_LITE error: " + new String(ByteBuffer.fromBase64((String)response.get("data")).getBuffer(), "windows-1251"));
                Root.getInstance().show("ОШИБКА: " + new String(ByteBuffer.fromBase64((String)response.get("data")).getBuffer(), "windows-1251"));
            }
            return ver;
        }
        else {
            throw new LicenseErrorException();
        }
    }

    /**
     * Метод для получения новостей для системы
     * @param nest Гнездо для получения последней версии
     * @param version Текущая версия продукта
     * @return Новости для системы на заданную версию ядра
     * @throws java.lang.Exception
     */
    @Override
    public synchronized String requestServerNews(String nest, String version) throws Exception {
        if (validKey != null) {
            String addr = validKey.getOwnerAddress();
            String news = "";
            // Unlike requestLastServerRelease, an empty version leaves n as the nest alone, with
            // no "@".
            String n = (((version != null) && (!version.isEmpty())) ? (version + "@") : "") + nest;
            // Same packet layout as the release request, with a different opcode byte.
            ByteBuffer packet = new ByteBuffer().putByte(0xc1).putWord(n.length() + 2 + addr.length()).putString(n).append(addr.getBytes("windows-1251"));
            String resp = HttpHelper.httpRequest(Settings.getInstance().get("server.root.url", "http://updates.example") + "/query/index.php?packet=" + packet.toBase64(), null, "UTF8");
            Map<String, Object> response = JsonHelper.parseJsonPacket(TimeZone.getDefault(), resp, Map.class);
            // On success the whole decoded data is the news text; on error the empty string is
            // returned after logging.
            if (((Double)response.get("code")).doubleValue() == 0) {
                news = new String(ByteBuffer.fromBase64((String)response.get("data")).getBuffer(), "windows-1251");
            }
            else {
                Log.log("root", "upgrade").warn("ROOT_GET_SERVER_NEWS_LITE error: " + new String(ByteBuffer.fromBase64((String)response.get("data")).getBuffer(), "windows-1251"));
                Root.getInstance().show("ОШИБКА: " + new String(ByteBuffer.fromBase64((String)response.get("data")).getBuffer(), "windows-1251"));
            }
            return news;
        }
        else {
            throw new LicenseErrorException();
        }
    }

    /**
     * Метод для обновления версии сервера
     * @param nest Гнездо для получения версии
     * @param version Версия сервера
     * @throws java.lang.Exception
     */
    @Override
    public synchronized void upgradeServerVersion(String nest, String version) throws Exception {
        // Requires both a key and registration; otherwise throws with a message rather than
        // returning.
        if ((validKey != null) && Root.getInstance().isRegistered()) {
            String addr = validKey.getOwnerAddress();
            // Temporary extraction folder under the working directory, cleared first so files from
            // an earlier run don't mix into the check.
            String targetPath = System.getProperty("user.dir") + File.separatorChar + "xxx" + File.separatorChar;
            removeFolder(new File(targetPath));
            Root.getInstance().show("Запрос обновления сервера...");
            int cnt = 0;
            long sz = 0;
            // Запрос обновления
            long blockSize = Settings.getInstance().get("server.root.blocksize", 16000L);
            // Capped at 64000 with no lower bound: a setting of 100000 becomes 64000, while the
            // default 16000 is kept.
            blockSize = (blockSize > 64000) ? 64000 : blockSize;
            String n = (((version != null) && (!version.isEmpty())) ? (version + "@") : "") + nest;
            // This packet adds 4 to the length for the DWord block size; the server's part count
            // depends on that block size.
            ByteBuffer packet = new ByteBuffer().putByte(0x71).putWord(n.length() + 2 + 4 + addr.length()).putString(n).putDWord(blockSize).append(addr.getBytes("windows-1251"));
            String resp = getUpgradeResponse(packet);
            Map<String, Object> response = JsonHelper.parseJsonPacket(TimeZone.getDefault(), resp, Map.class);
            if (((Double)response.get("code")).doubleValue() == 0) {
                // The first reply's data holds the number of parts as a word.
                cnt = ByteBuffer.fromBase64((String)response.get("data")).getWord();
                // The second request carries no block size and returns the total byte size as a
                // DWord.
                packet = new ByteBuffer().putByte(0x81).putWord(n.length() + 2 + addr.length()).putString(n).append(addr.getBytes("windows-1251"));
                resp = getUpgradeResponse(packet);
                response = JsonHelper.parseJsonPacket(TimeZone.getDefault(), resp, Map.class);
                if (((Double)response.get("code")).doubleValue() == 0) {
                    sz = ByteBuffer.fromBase64((String)response.get("data")).getDWord();
                    Root.getInstance().show("Загрузка " + sz + " байт (" + cnt + " частей)");
                    // Цикл опроса и скачивания
                    ByteBuffer data = new ByteBuffer();
                    // Parts are requested in order 0 to cnt-1 and appended in that order, so the
                    // assembled zip relies on it.
                    for (int i = 0; i < cnt; i++) {
                        int tri = 0;
                        while (true) {
                            // Adds 2 for the part index word to the length; block size and index
                            // tell the server which slice to return.
                            packet = new ByteBuffer().putByte(0x91).putWord(n.length() + 2 + 2 + 4 + addr.length()).putString(n).putDWord(blockSize).putWord(i).append(addr.getBytes("windows-1251"));
                            resp = getUpgradeResponse(packet);
                            response = JsonHelper.parseJsonPacket(TimeZone.getDefault(), resp, Map.class);
                            if (((Double)response.get("code")).doubleValue() == 0) {
                                // Expected length of this part: the block size, or the remainder
                                // for the last part. With sz 40000 and block 16000, parts are
                                // 16000, 16000, then 32000+16000 exceeds 40000, giving 8000.
                                long curSize = ((data.length() + blockSize) > sz) ? (sz - data.length()) : blockSize;
                                ByteBuffer b = ByteBuffer.fromBase64((String)response.get("data"));
                                // A part of the wrong length is requested again. tri counts per
                                // part, and after more than server.root.tries mismatches (16
                                // requests with the default 15) the method returns without
                                // throwing.
                                if (b.length() != curSize) {
                                    tri++;
                                    if (tri > Settings.getInstance().get("server.root.tries", 15)) {
                                        Log.log("root", "upgrade").warn("ROOT_GET_SERVER_PART_LITE error: Исчерпано количество попыток получения блока " + i + " из " + cnt);
                                        Root.getInstance().show("\r\n");
                                        Root.getInstance().show("ОШИБКА: Исчерпано количество попыток получения блока " + i + " из " + cnt);
                                        return;
                                    }
                                    // Repeats the request for the same index i.
                                    continue;
                                }
                                data.append(b);
                                // The leading carriage return moves to the start of the line so
                                // each progress message overwrites the previous one on a console.
                                Root.getInstance().show("\rПолучено " + (i + 1) + " из " + cnt + " частей (" + b.length() + ", " + data.length() + " из " + sz + " байт)");
                            }
                            else {
                                Root.getInstance().show("\r\n");
                                Log.log("root", "upgrade").warn("ROOT_GET_SERVER_PART_LITE error: " + new String(ByteBuffer.fromBase64((String)response.get("data")).getBuffer(), "windows-1251"));
                                Root.getInstance().show("ОШИБКА: " + new String(ByteBuffer.fromBase64((String)response.get("data")).getBuffer(), "windows-1251"));
                                // A server error on any part aborts the whole upgrade at once,
                                // without retrying that part.
                                return;
                            }
                            // Leaves the retry loop once a part of the expected length has been
                            // appended.
                            break;
                        }
                    }
                    // Распаковка первый раз в путь /xxx/
                    ByteArrayInputStream bi = new ByteArrayInputStream(data.getBuffer());
                    ZipInputStream zis = new ZipInputStream(bi);
                    (new File(targetPath)).mkdirs();
                    boolean valid = false;
                    ZipEntry entry;
                    Root.getInstance().show("\r\n");
                    Root.getInstance().show("Проверка файлов...");
                    while ((entry = zis.getNextEntry()) != null) {
                        valid = true;
                        try {
                            // An IOException from entryFile marks the archive invalid and stops
                            // the pass before that entry is written.
                            RCUdpRoot.entryFile(targetPath, entry);
                        } catch (IOException ex) {
                            valid = false;
                            break;
                        }
                        if (entry.isDirectory()) {
                            (new File(targetPath + entry.getName())).mkdirs();
                            continue;
                        }
                        FileOutputStream f;
                        // Entry names may use either separator; the later of the two marks the
                        // directory part, so "lib/a.jar" gives "lib" and a bare name gives "".
                        int pos = Math.max(entry.getName().lastIndexOf("/"), entry.getName().lastIndexOf("\\"));
                        String dirPart = (pos == -1) ? "" : entry.getName().substring(0, pos);
                        (new File(targetPath + dirPart)).mkdirs();
                        f = new FileOutputStream(targetPath + entry.getName());
                        byte[] buffer = new byte[1024];
                        int l = 0;
                        // read returns -1 at the end of the current entry, which ends the copy.
                        while ((l = zis.read(buffer)) > 0) {
                            f.write(buffer, 0, l);
                        }
                        f.close();
                    }
                    zis.close();
                    // On failure the temporary folder is removed and the message shown, and
                    // nothing has yet been written to the working directory.
                    if (!valid) {
                        Root.getInstance().show("ОШИБКА: Файл обновлений поврежден. Повторите попытку");
                        removeFolder(new File(targetPath));
                        return;
                    }
                    Root.getInstance().show("Удаление временных файлов...");
                    // The checked copy is discarded; the second pass unpacks again from the
                    // in-memory data, not from these files.
                    removeFolder(new File(targetPath));
                    Root.getInstance().show("Установка новой версии...");
                    //Распаковака второй раз в основной путь
                    bi = new ByteArrayInputStream(data.getBuffer());
                    zis = new ZipInputStream(bi);
                    targetPath = System.getProperty("user.dir") + File.separatorChar;
                    // Here an IOException from entryFile is not caught; it leaves the method with
                    // the earlier entries already written over the working directory.
                    while ((entry = zis.getNextEntry()) != null) {
                        RCUdpRoot.entryFile(targetPath, entry);
                        if (entry.isDirectory()) {
                            (new File(targetPath + entry.getName())).mkdirs();
                            continue;
                        }
                        FileOutputStream f;
                        (new File(targetPath + entry.getName())).getParentFile().mkdirs();
                        f = new FileOutputStream(targetPath + entry.getName());
                        byte[] buffer = new byte[1024];
                        int l = 0;
                        while ((l = zis.read(buffer)) > 0) {
                            f.write(buffer, 0, l);
                        }
                        f.close();
                    }
                    zis.close();
                    Root.getInstance().show("Установка новой версии завершена.");
                    // Once installation finishes, a file in the conf folder of the working
                    // directory is deleted; File.delete just returns false if it is absent.
                    String fn = System.getProperty("user.dir") + File.separatorChar + "conf" + File.separatorChar + "kros.active";
                    File f = new File(fn);
                    f.delete();
                }
                else {
                    // Failure of the size request: error logged and shown, nothing downloaded.
                    Log.log("root", "upgrade").warn("ROOT_GET_SERVER_SIZE_LITE error: " + new String(ByteBuffer.fromBase64((String)response.get("data")).getBuffer(), "windows-1251"));
                    Root.getInstance().show("ОШИБКА: " + new String(ByteBuffer.fromBase64((String)response.get("data")).getBuffer(), "windows-1251"));
                    return;
                }
            }
            else {
                // Failure of the part-count request: error logged and shown, nothing downloaded.
                Log.log("root", "upgrade").warn("ROOT_GET_SERVER_PCOUNT_LITE error: " + new String(ByteBuffer.fromBase64((String)response.get("data")).getBuffer(), "windows-1251"));
                Root.getInstance().show("ОШИБКА: " + new String(ByteBuffer.fromBase64((String)response.get("data")).getBuffer(), "windows-1251"));
                return;
            }
        }
        else {
            throw new LicenseErrorException("Для доступа к обновлениям необходима лицензия");
        }
    }

    /**
     * Метод для получения статуса сервера
     * @return Статус сервера
     */
    @Override
    public String getServerStatus() {
        return serverStatus;
    }

    /**
     * Служебный метод
     */
    @Override
    public void run() {
        // Only idles: it waits up to a minute at a time on the thread's monitor. An interrupt
        // during the wait throws InterruptedException and ends the loop, while a notify merely
        // starts the next wait.
        try {
            while (!thread.isInterrupted()) {
                synchronized (thread) {
                    thread.wait(CORE_ACTIVE_PERIOD);
                }
            }
        } catch (InterruptedException ignore) {
        }
    }

    /**
     * Метод для получения текущей версии ядра
     * @return Текущая версия ядра
     */
    @Override
    public String getCurrentServerRelease() {
        long version = (serverVersion >> 24) & 0xff;
        long subVersion = (serverVersion >> 16) & 0xff;
        long release = serverVersion & 0xffff;
        return version + "." + subVersion + ((release == 0) && (serverRevision == 0) ? "" : ("." + release + ((serverRevision == 0) ? "" : ("." + serverRevision))));
    }

    /**
     * Метод для назначения значок активности ядра(программы)
     * @param status Значок активности ядра
     */
    @Override
    public void setServerStatus(String status) {
        serverStatus = status;
    }

    /**
     * Метод для получения признака тестового ключа
     * @return TRUE - ключ является тестовым, FALSE - ключ является рабочим
     */
    @Override
    public boolean isTestKey() {
        return testKey;
    }

    /**
     * Метод для установки признака тестового ключа
     * @param testkey TRUE - ключ является тестовым, FALSE - ключ является рабочим
     */
    @Override
    public void setTestKey(boolean testkey) {
        testKey = testkey;
    }

    /**
     * Метод для получения информации о наличии устройства
     * @param id Уникальный идентификатор устройства
     * @return Информация о наличии устройства
     * @throws java.lang.Exception
     */
    @Override
    public synchronized String requestDeviceExist(String id) throws Exception {
        // Always returns the empty string.
        return "";
    }

    @Override
    public int sendInfoAboutSaleDevice(Map<String, String> info) throws Exception {
        // Always returns -1.
        return -1;
    }

    @Override
    public byte[] sendNewProducesDevices(byte[] devices) throws Exception {
        // Always returns null.
        return null;
    }

    @Override
    public Key getValidKey() {
        return validKey;
    }

    @Override
    public Queue<byte[]> getOutQueue() {
        // Returns the same queue object on every call, so all callers share it.
        return outQueue;
    }

    @Override
    public int getPartsCount() {
        return partsCount;
    }

    @Override
    public void setPartsCount(int partsCount) {
        this.partsCount = partsCount;
    }

    @Override
    public long getUpgradeSize() {
        return size;
    }

    @Override
    public void setUpgradeSize(long size) {
        this.size = size;
    }

    @Override
    public ByteBuffer getUpgradeData() {
        // Returns null; the downloaded data stays local to upgradeServerVersion.
        return null;
    }

    /**
     * Метод для отправки информации об освобождении устройства
     * @param devId Уникальный идентификатор устройства
     * @return Признак статуса освобождения устройства
     * @throws java.lang.Exception
     */
    @Override
    public String requestDeviceUntie(String devId) throws Exception {
        // Always returns the empty string.
        return "";
    }

    /**
     * Метод для отправки дополнительной информации
     * @param array Массив данных о дополнительной информации
     * @return Строковое представление полученного запроса
     * @throws java.lang.Exception
     */
    @Override
    public String requestAdditionalInfo(Map<String, String> array) throws Exception {
        // Always returns the empty string.
        return "";
    }

    /**
     * Метод для инициализации ядра
     * @param key Ключ лицензии системы
     */
    @Override
    public void init(Key key) {
        // The key is stored first and cleared by any failing check, so afterwards validKey is
        // either this key or null. A null key throws NullPointerException on the next line.
        validKey = key;
        String address = validKey.getOwnerAddress();
        // An expired key is logged and shown with its expiry formatted dd.MM.yyyy, then dropped.
        if (validKey.isExpired()) {
            Log.log("root", "init").warn("License expired: " + address + " " + key.getOwnerName() + (new SimpleDateFormat("dd.MM.yyyy")).format(validKey.getExpired()));
            Root.getInstance().show("ВНИМАЕНИЕ! Срок лицензии истек: " + (new SimpleDateFormat("dd.MM.yyyy")).format(validKey.getExpired()));
            validKey = null;
        }
        else if (!address.equals(validKey.getOwnerAddress()) && !address.equals(validKey.getRealAddress())) {
            Log.log("root", "init").warn("License address invalid: " + address + " " + key.getOwnerName());
            Root.getInstance().show("ВНИМАЕНИЕ! Адрес лицензии не соответствует зарегистрированному: " + address + " " + validKey.getOwnerAddress());
            validKey = null;
        }
        else
            if ((Root.getInstance().getTariff() != null) && (Root.getInstance().getTariff().getPeriod() > 0)) {
                if (new Date(System.currentTimeMillis()).after(new Date(validKey.getGenerated().getTime() + (24l * 60l * 60l * 1000l) * Root.getInstance().getTariff().getPeriod()))) {
                    Log.log("root", "init").warn("Tariff limitation " + Root.getInstance().getTariff() + ": : " + Root.getInstance().getTariff().getPeriod() + " days from  " + (new SimpleDateFormat("dd.MM.yyyy")).format(validKey.getGenerated()));
                    Root.getInstance().show("ВНИМАЕНИЕ! Ограничение строка по тарифу " + Root.getInstance().getTariff().getName() + ": " + Root.getInstance().getTariff().getPeriod() + " дней от  " + (new SimpleDateFormat("dd.MM.yyyy")).format(validKey.getGenerated()));
                    validKey = null;
                }
                else {
                    Log.log("root", "init").debug("License accepted: " + key.getOwnerName());
                }
            }
            else {
                Log.log("root", "init").debug("License accepted: " + key.getOwnerName());
            }
    }

    /**
     * Recursively deletes files and then their directories. listFiles returns null for a missing
     * path or a plain file, and path.delete is still attempted; failed deletions are ignored.
     */
    private static void removeFolder(File path) {
        File[] files = path.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    removeFolder(f);
                }
                else {
                    f.delete();
                }
            }
        }
        path.delete();
    }

    @Override
    public int sendInfoAboutCreatePrivateAccount(Map<String, String> info) throws Exception {
        // Always throws UnsupportedOperationException.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setValidKey(Key validKey) {
        // Sets the key directly, without the expiry and tariff checks that init applies.
        this.validKey = validKey;
    }

    /**
     * Retries only when httpRequest throws, up to server.root.tries attempts (default 15) with no
     * delay between them, reading the setting again each time. If every attempt fails it returns
     * the empty string.
     */
    private String getUpgradeResponse(ByteBuffer packet) {
        int triesAmount = 0;
        String resp = "";
        while (triesAmount < Settings.getInstance().get("server.root.tries", 15)) {
            try {
                resp = HttpHelper.httpRequest(Settings.getInstance().get("server.root.url", "http://updates.example") + "/query/index.php?packet=" + packet.toBase64(), null, "UTF8");
                return resp;
            }
            catch (Exception ex) {
                triesAmount++;
            }
        }
        return resp;
    }

    /**
     * Does nothing; the background thread keeps waiting until it is interrupted.
     */
    @Override
    public void release() {
    }

    /**
     * This and the four synchronize methods below always throw UnsupportedOperationException.
     */
    @Override
    public int getSynchronizePeriod() throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void synchronizeGoods(byte[] data) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void synchronizeRepairHistory(byte[] data) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void synchronizeStorageHistory(byte[] data) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void synchronizeDevices(byte[] data) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
