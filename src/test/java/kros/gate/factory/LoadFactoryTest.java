/*
 * These tests check LoadFactory against a fresh domain work folder. setUpClass opens the folder
 * and loads once, which on an empty database creates the admin user. To imitate a restart, a test
 * calls DBCore.init and then constructs a new LoadFactory, which reads everything back from the
 * database. The two tests share one database, and the folder is closed after both have run.
 */
package kros.gate.factory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kros.common.enums.ChannelType;
import kros.common.exceptions.DeviceNotFoundException;
import kros.common.interfaces.IChannel;
import kros.common.interfaces.IKrosGateUser;
import kros.common.primitives.Parameter;
import kros.common.server.toolbox.DBCore;
import kros.gate.primitives.Device;
import kros.gate.primitives.User;

/**
 * Загрузка LoadFactory на новой базе: первый запуск создает администратора со всеми правами,
 * параметры каналов восстанавливаются из базы со своими типами.
 */
public class LoadFactoryTest {

    private static File tmp;

    @BeforeClass
    public static void setUpClass() throws Exception {
        // The folder is kept so tearDownClass can close it.
        tmp = DomainWorkFolder.open();
        LoadFactory.getInstance();
    }

    @Test
    public void firstStartCreatesAdminWithEveryPermissionOnce() throws Exception {
        IKrosGateUser admin = DBCore.getUser("admin");
        assertEquals(DBCore.MD5("admin"), admin.getMd5Password());
        assertTrue(admin.isSuperUser());
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L, 3L, 4L)), admin.getPermissions());

        // следующий запуск читает администратора из базы, второго не создает
        DBCore.init("unused");
        new LoadFactory();
        // Both DBCore's users and User.list must hold exactly the one admin.
        assertEquals(1, DBCore.getUsers().size());
        assertEquals(1, User.list().size());
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L, 3L, 4L)), DBCore.getUser("admin").getPermissions());
    }

    @Test
    public void channelParametersReloadTypedAndFindByValue() throws Exception {
        Device dev = new Device();
        dev.setNumber("LF-1");
        dev.signalUpdate();
        // The parameters have different value types: Long, Integer, Boolean, byte[] and null. The
        // reload below must give back each one with its own type.
        IChannel cid = dev.addChannel().setType(ChannelType.CID).signalUpdate();
        cid.setParameter("oid", 4711L);
        cid.setParameter("port", 10001);
        cid.setParameter("PK5", true);
        cid.setParameter("keyCipher", new byte[] {1, 2, (byte) 0xFE});
        cid.setParameter("keyTemporary", null);

        DBCore.init("unused");
        new LoadFactory();
        IChannel loaded = Devices.getInstance().get("LF-1").getChannel(ChannelType.CID);
        // assertEquals boxes 4711L as Long and 10001 as Integer, so a value read back with the
        // other numeric type fails.
        assertEquals(4711L, loaded.getParameter("oid"));
        assertEquals(10001, loaded.getParameter("port"));
        assertEquals(Boolean.TRUE, loaded.getParameter("PK5"));
        assertArrayEquals(new byte[] {1, 2, (byte) 0xFE}, (byte[]) loaded.getParameter("keyCipher"));
        assertEquals(null, loaded.getParameter("keyTemporary"));

        // поиск устройства по значению параметра (TcpSurgardBase, BaseProcessor)
        assertEquals(1, Devices.getInstance().find(ChannelType.CID, new Parameter("oid", 4711L), new Parameter("port", 10001)).size());
        assertEquals(0, Devices.getInstance().find(ChannelType.CID, new Parameter("oid", 4712L)).size());
        // прибор "id:sn" без записи в devices.properties не найден
        try {
            Devices.getInstance().get("0A0B0C0D0E0F:010203040506");
            fail();
        } catch (DeviceNotFoundException ex) {
        }
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        DomainWorkFolder.close(tmp);
    }
}
