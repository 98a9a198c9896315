// Stand-in for the native P2P connect library, which can't be had here. Each instance has one
// connection to pgServer at sSvrAddr, or at the system property pgSvrAddr (host:port) if set.
// Errors: -1 no instance, -2 no server, -3 no session, -4 not connected, -5 no data, -6 server
// lost, -7 timeout. iCnntType: 1 via the server, 2 via a forwarding peer. Forwarding iStatus: 0
// not offered, 1 forwarding none, 2 forwarding.
package com.peergine.connect;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

public class pgJniConnect {
    public static class OutEvent { public int iEventNow, iSessNow; }
    public static class OutRead { public byte[] byBuf; public int iPrio; }
    public static class OutInfo { public String sPeerID, sAddrPub, sAddrPriv, sListenID; public int iCnntType; }
    public static class OutSvrReply { public String sData; }
    public static class OutSvrNotify { public String sData; }
    public static class OutLanScanResult { public Item[] Result = new Item[0]; public static class Item { public String sID, sAddr; } }
    public static class OutPeerFwdStatus { public int iStatus, iSessCount; }
    public static class OutPeerFwdStatistic { public int iSpeed, iByteCount; }
    public static class OutPeerFwdStatUsed { public int iSendSpeed, iSendByteCount, iRecvSpeed, iRecvByteCount; }

    static Map<String, String> mConfig = new ConcurrentHashMap<>();
    static Map<Integer, Inst> mInst = new ConcurrentHashMap<>();
    static int iInstNext = 1;
    static ScheduledExecutorService oTimer = Executors.newSingleThreadScheduledExecutor(pgJniConnect::daemon);

    static class Sess {
        int iSess;
        boolean bOk;
        String[] aLink;    // LINK, session, link, type, peer ID, public and private address, listen ID
    }

    static class Inst {
        BufferedReader oIn;
        PrintWriter oOut;
        int iSessNext = 1, iSessTimeout, iFwdSpeed;
        Map<Integer, Sess> mSess = new ConcurrentHashMap<>();
        BlockingQueue<Object[]> oEvent = new LinkedBlockingQueue<>();    // event, session, data
        Object[] oLast;
        int[] aNow = new int[3], aAll = new int[3];    // bytes forwarded, sent and received through a forwarder

        void post(int iEvent, int iSess, Object oData) { oEvent.add(new Object[] {iEvent, iSess, oData}); }
        synchronized void count(int i, int iBytes) { aNow[i] += iBytes; }

        synchronized void period() {
            for (int i = 0; i < 3; i++) aAll[i] += aNow[i];
            if (aNow[0] > 0) post(34, 0, new int[] {aNow[0] / 10, aAll[0]});
            if (aNow[1] + aNow[2] > 0) post(35, 0, new int[] {aNow[1] / 10, aAll[1], aNow[2] / 10, aAll[2]});
            aNow = new int[3];
        }

        synchronized Sess add() {
            Sess s = new Sess();
            s.iSess = iSessNext++;
            mSess.put(s.iSess, s);
            oTimer.schedule(() -> {
                if (!s.bOk && mSess.get(s.iSess) == s) post(2, s.iSess, null);
            }, iSessTimeout, TimeUnit.SECONDS);
            return s;
        }

        void recv() {
            try {
                for (String sLine; (sLine = oIn.readLine()) != null; ) take(sLine.split(" ", -1));
            } catch (IOException e) {
            }
            post(17, 0, null);
        }

        void take(String[] a) {
            Sess s = null;
            for (Sess t : mSess.values()) if (t.aLink != null && a.length > 1 && t.aLink[2].equals(a[1])) s = t;
            switch (a[0]) {
                case "LOGIN":
                    post(16, 0, null);
                    if (iFwdSpeed > 0) post(33, 0, new int[] {1, 0});
                    break;
                case "REPLY":
                case "NOTIFY":
                    post(a[0].equals("REPLY") ? 18 : 19, 0, new String(Base64.getDecoder().decode(a[1])));
                    break;
                case "OFFLINE":
                    post(5, num(a[1]), null);
                    break;
                case "LINK":
                    s = a[1].equals("0") ? add() : mSess.get(num(a[1]));
                    if (s == null) {
                        oOut.println("CLOSE " + a[2]);
                        break;
                    }
                    s.aLink = a;
                    post(1, s.iSess, null);
                    break;
                case "DATA":    // DATA <link> <prio> <data>
                    if (s == null) break;
                    byte[] byData = Base64.getDecoder().decode(a[3]);
                    if (s.aLink[3].equals("2")) count(2, byData.length);
                    post(4, s.iSess, new Object[] {num(a[2]), byData});
                    break;
                case "CLOSE":
                    if (s == null) break;
                    s.aLink = null;
                    s.bOk = false;
                    post(2, s.iSess, null);
                    break;
                case "SCAN":    // SCAN [<ID> <address>]...
                    post(32, 0, a);
                    break;
                case "FWD":    // FWD <link> <end> <prio> <data>, handed back as BACK
                    count(0, Base64.getDecoder().decode(a[4]).length);
                    a[0] = "BACK";
                    oOut.println(String.join(" ", a));
                    break;
                case "FWDN":
                    post(33, 0, new int[] {a[1].equals("0") ? 1 : 2, num(a[1])});
            }
        }
    }

    static int num(String s) { return Integer.parseInt(s); }

    static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    }

    static Sess sess(int iLID, int iSess) {
        Inst o = mInst.get(iLID);
        return o == null ? null : o.mSess.get(iSess);
    }

    // the data of the event taken last, if it is iEvent for iSess
    static Object last(int iLID, int iEvent, int iSess) {
        Inst o = mInst.get(iLID);
        Object[] e = o == null ? null : o.oLast;
        return e != null && (int) e[0] == iEvent && (int) e[1] == iSess ? e[2] : null;
    }

    static int send(int iLID, String sLine) {
        Inst o = mInst.get(iLID);
        if (o == null) return -1;
        o.oOut.println(sLine);
        return 0;
    }

    public static int jniSetConfig(String sConfig) {
        Matcher m = Pattern.compile("\\((\\w+)\\)\\{([^}]*)\\}").matcher(sConfig);
        while (m.find()) mConfig.put(m.group(1), m.group(2));
        return 0;
    }

    public static synchronized int jniInitialize(int iMode, String sUser, String sPass, String sSvrAddr, String sLocalAddr,
            String sRelayList, int iOpt1, int iOpt2, int iOpt3, int iOpt4, int iSessTimeout, int iOpt5, int iOpt6, int iOpt7) {
        String[] a = System.getProperty("pgSvrAddr", sSvrAddr).split(":");
        Inst o = new Inst();
        Socket oSock;
        try {
            oSock = new Socket(a[0], num(a[1]));
            o.oIn = new BufferedReader(new InputStreamReader(oSock.getInputStream()));
            o.oOut = new PrintWriter(oSock.getOutputStream(), true);
        } catch (IOException e) {
            return -2;
        }
        o.iSessTimeout = iSessTimeout;
        o.iFwdSpeed = num(mConfig.getOrDefault("ForwardSpeed", "0"));
        if (iInstNext == 1) oTimer.scheduleAtFixedRate(() -> mInst.values().forEach(Inst::period), 10, 10, TimeUnit.SECONDS);
        mInst.put(iInstNext, o);
        send(iInstNext, "LOGIN " + sUser + " " + iMode + " " + o.iFwdSpeed + " " + oSock.getLocalAddress().getHostAddress() + ":" + oSock.getLocalPort());
        daemon(o::recv).start();
        return iInstNext++;
    }

    public static int jniCleanup(int iLID) {
        Inst o = mInst.remove(iLID);
        if (o == null) return -1;
        o.oOut.close();    // closes the socket
        return 0;
    }

    public static int jniEvent(int iLID, int iTimeout, OutEvent oEvent) {
        Inst o = mInst.get(iLID);
        if (o == null) return -1;
        if (o.oLast != null && (int) o.oLast[0] == 17) return -6;    // no new login
        Object[] e = null;
        try {
            e = o.oEvent.poll(iTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
        }
        if (e == null) return -7;
        o.oLast = e;
        oEvent.iEventNow = (int) e[0];
        oEvent.iSessNow = (int) e[1];
        return 0;
    }

    public static int jniOpen(int iLID, String sListenID) {
        Inst o = mInst.get(iLID);
        if (o == null) return -1;
        Sess s = o.add();
        send(iLID, "OPEN " + s.iSess + " " + sListenID);
        return s.iSess;
    }

    public static int jniConnected(int iLID, int iSess) {
        Sess s = sess(iLID, iSess);
        if (s == null) return -3;
        if (s.aLink == null) return -4;
        s.bOk = true;
        mInst.get(iLID).post(3, iSess, null);
        mInst.get(iLID).post(6, iSess, null);
        return 0;
    }

    public static int jniClose(int iLID, int iSess) {
        Sess s = sess(iLID, iSess);
        if (s == null) return -3;
        mInst.get(iLID).mSess.remove(iSess);
        return s.aLink == null ? 0 : send(iLID, "CLOSE " + s.aLink[2]);
    }

    public static int jniWrite(int iLID, int iSess, byte[] byData, int iPrio) {
        Sess s = sess(iLID, iSess);
        if (s == null) return -3;
        if (!s.bOk) return -4;
        if (s.aLink[3].equals("2")) mInst.get(iLID).count(1, byData.length);
        send(iLID, "DATA " + s.aLink[2] + " " + iPrio + " " + Base64.getEncoder().encodeToString(byData));
        return byData.length;
    }

    public static int jniRead(int iLID, int iSess, int iSize, OutRead oRead) {
        Object[] r = (Object[]) last(iLID, 4, iSess);    // priority, whole buffer
        if (r == null) return sess(iLID, iSess) == null ? -3 : -5;
        oRead.iPrio = (int) r[0];
        oRead.byBuf = (byte[]) r[1];
        return oRead.byBuf.length;
    }

    public static int jniPend(int iLID, int iSess, int iPrio) {
        return sess(iLID, iSess) == null ? -3 : 0;
    }

    public static int jniInfo(int iLID, int iSess, OutInfo oInfo) {
        Sess s = sess(iLID, iSess);
        if (s == null) return -3;
        if (s.aLink == null) return -4;
        oInfo.iCnntType = num(s.aLink[3]);
        oInfo.sPeerID = s.aLink[4];
        oInfo.sAddrPub = s.aLink[5];
        oInfo.sAddrPriv = s.aLink[6];
        oInfo.sListenID = s.aLink[7];
        return 0;
    }

    public static int jniServerRequest(int iLID, String sData, int iParam) {
        return send(iLID, "REQ " + Base64.getEncoder().encodeToString(sData.getBytes()));
    }

    public static int jniServerReply(int iLID, OutSvrReply oReply) {
        oReply.sData = (String) last(iLID, 18, 0);
        return oReply.sData == null ? -5 : 0;
    }

    public static int jniServerNotify(int iLID, OutSvrNotify oNotify) {
        oNotify.sData = (String) last(iLID, 19, 0);
        return oNotify.sData == null ? -5 : 0;
    }

    public static int jniLanScanStart(int iLID) {
        return send(iLID, "SCAN");
    }

    public static int jniLanScanResult(int iLID, OutLanScanResult oScan) {
        String[] a = (String[]) last(iLID, 32, 0);
        if (a == null) return -5;
        oScan.Result = new OutLanScanResult.Item[a.length / 2];
        for (int i = 0; i < oScan.Result.length; i++) {
            oScan.Result[i] = new OutLanScanResult.Item();
            oScan.Result[i].sID = a[2 * i + 1];
            oScan.Result[i].sAddr = a[2 * i + 2];
        }
        return 0;
    }

    public static int jniPeerFwdStatus(int iLID, OutPeerFwdStatus oFwd) {
        int[] a = (int[]) last(iLID, 33, 0);
        if (a == null) return -5;
        oFwd.iStatus = a[0];
        oFwd.iSessCount = a[1];
        return 0;
    }

    public static int jniPeerFwdStatistic(int iLID, OutPeerFwdStatistic oFwd) {
        int[] a = (int[]) last(iLID, 34, 0);
        if (a == null) return -5;
        oFwd.iSpeed = a[0];
        oFwd.iByteCount = a[1];
        return 0;
    }

    public static int jniPeerFwdStatUsed(int iLID, OutPeerFwdStatUsed oFwd) {
        int[] a = (int[]) last(iLID, 35, 0);
        if (a == null) return -5;
        oFwd.iSendSpeed = a[0];
        oFwd.iSendByteCount = a[1];
        oFwd.iRecvSpeed = a[2];
        oFwd.iRecvByteCount = a[3];
        return 0;
    }
}
