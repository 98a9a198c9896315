/*
 * Runs the demo end to end against the stub server, device and library, each in its own JVM whose
 * output goes to a file per process under a fresh temp folder. setUp starts the server on a free
 * port, and every later process reaches that port through pgSvrAddr. Tests drive the processes by
 * writing a line to stdin, then poll the output files until the expected texts appear. tearDown
 * kills whatever is left.
 */
package com.example.democonnect;

import static org.junit.Assert.fail;

import java.io.*;
import java.net.ServerSocket;
import java.nio.file.*;
import java.util.*;
import org.junit.*;

// Each test runs pgServer on a free loopback port, and pgDevice and demos, each in a JVM.
public class demoJniConnectTest {
    File oDir;
    int iPort;
    Map<String, Process> mProc = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        oDir = Files.createTempDirectory(Paths.get("target"), "run").toFile();
        // The OS picks a free port, and the socket closes at once so that pgServer can bind it.
        try (ServerSocket o = new ServerSocket(0)) {
            iPort = o.getLocalPort();
        }
        start("svr", "com.peergine.connect.pgServer " + iPort);
        await("svr", "listening");
    }

    @After
    public void tearDown() {
        for (Process o : mProc.values()) o.destroyForcibly();
    }

    void start(String sName, String sCmd) throws IOException {
        String[] a = (System.getProperty("java.home") + "/bin/java -cp target/classes -DpgSvrAddr=127.0.0.1:" + iPort + " " + sCmd).split(" ");
        mProc.put(sName, new ProcessBuilder(a).redirectErrorStream(true).redirectOutput(new File(oDir, sName)).start());
    }

    void type(String sName, String sLine) throws IOException {
        // Closing the stream sends end of input, so each process can be typed to only once.
        try (OutputStream o = mProc.get(sName).getOutputStream()) {
            o.write((sLine + "\n").getBytes());
        }
    }

    void await(String sName, String... aText) throws Exception {
        for (String sText : aText) {
            // Each text is sought in the whole file, which is reread every 100 ms, so the order of
            // the texts is not checked; after 450 polls, about 45 seconds, the test fails.
            for (int i = 0; !new String(Files.readAllBytes(new File(oDir, sName).toPath())).contains(sText); i++) {
                if (i == 450) fail(sName + " did not print " + sText);
                Thread.sleep(100);
            }
        }
    }

    void device() throws Exception {
        start("dev", "com.peergine.connect.pgDevice dev1 127.0.0.1:" + iPort);
        // Event 16 is what the stub library posts when the server answers LOGIN.
        await("dev", "iEventNow=16");
    }

    void demo(String sName) throws Exception {
        start(sName, demoJniConnect.class.getName());
        type(sName, "dev1");
    }

    // B's session runs through A
    void forwarding() throws Exception {
        device();
        demo("A");
        await("A", "sPeerID=dev1");
        demo("B");
    }

    @Test
    public void loginAndOpenConnectToDevice() throws Exception {
        device();
        demo("A");
        await("A", "jniServerReply: Data=Hello Server", "sListenID=dev1, iCnntType=1");
    }

    @Test
    public void offlineDeviceConnectsAfterTimeout() throws Exception {
        demo("A");
        await("A", "PG_EVENT_OFFLINE");
        device();
        await("A", "PG_EVENT_CLOSE", "sPeerID=dev1");
    }

    @Test
    public void quietPeriodGreetsDeviceAndScansLan() throws Exception {
        device();
        demo("A");
        await("A", "jniRead: Data=Hello Peergine, Prio=1", "jniLanScanResult[0]: sID=dev1, sAddr=127.0.0.1:");
    }

    @Test
    public void deviceStopClosesSession() throws Exception {
        device();
        demo("A");
        await("A", "sPeerID=dev1");
        mProc.get("dev").destroy();
        await("A", "PG_EVENT_CLOSE", "PG_EVENT_OFFLINE");
    }

    @Test
    public void serverNotifiesThenLostOrMissingServerEndsDemo() throws Exception {
        demo("A");
        await("A", "PG_EVENT_SVR_LOGIN");
        // The server sends the rest of the line as NOTIFY to the peer logged in as testJni, so
        // this relies on the demo logging in with that ID.
        type("svr", "testJni Hello Notify");
        await("A", "jniServerNotify: Data=Hello Notify");
        mProc.get("svr").destroy();
        await("A", "PG_EVENT_SVR_LOGOUT", "jniEvent: iErr=-6", "jniCleanup");
        demo("B");
        await("B", "jniInitialize: iErr=-2");
    }

    @Test
    public void demoForwardsOtherSession() throws Exception {
        forwarding();
        // Hello Peergine is 14 bytes, forwarded to the device and back within one 10-second
        // period; the stub reports speed as bytes / 10, so 28 / 10 = 2.
        await("A", "jniPeerFwdStatus: iStatus=1, iSessCount=0", "jniPeerFwdStatus: iStatus=2, iSessCount=1",
                "jniPeerFwdStatistic: iSpeed=2, iByteCount=28");
    }

    @Test
    public void demoSessionRunsThroughForwarder() throws Exception {
        forwarding();
        await("B", "iCnntType=2", "jniRead: Data=Hello Peergine, Prio=1",
                "jniPeerFwdStatUsed: iSendSpeed=1, iSendByteCount=14, iRecvSpeed=1, iRecvByteCount=14");
        mProc.get("A").destroy();
        await("B", "PG_EVENT_CLOSE", "iCnntType=1");
    }
}
