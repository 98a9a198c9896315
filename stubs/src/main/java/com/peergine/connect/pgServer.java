// Stand-in for the P2P server, which can't be had here. Start: pgServer <port>. It carries the
// sessions to listen peers, through the peer that offers the most forward speed if any, and
// notifies each input line "<ID> <text>" to ID.
package com.peergine.connect;

import java.io.*;
import java.net.*;
import java.util.*;

public class pgServer {
    static List<Peer> lPeer = new ArrayList<>();
    static Map<String, Peer[]> mLink = new HashMap<>();    // both ends, then the forwarder or null
    static int iLinkNext = 1;

    static class Peer {
        PrintWriter oOut;
        InetAddress oAddr;
        String sPub, sInfo;
        String[] aLogin;    // LOGIN, ID, mode, forward speed, private address
        int iFwdSpeed, iFwdCount;

        void send(String s) { oOut.println(s); }
    }

    public static void main(String[] args) throws IOException {
        ServerSocket oSrv = new ServerSocket(Integer.parseInt(args[0]));
        new Thread(() -> {
            Scanner oIn = new Scanner(System.in);
            while (oIn.hasNextLine()) {
                String[] a = oIn.nextLine().split(" ", 2);
                synchronized (pgServer.class) {
                    for (Peer p : lPeer) if (a.length > 1 && p.aLogin[1].equals(a[0])) p.send("NOTIFY " + Base64.getEncoder().encodeToString(a[1].getBytes()));
                }
            }
        }).start();
        System.out.println("pgServer: listening on " + args[0]);
        while (true) {
            Socket oSock = oSrv.accept();
            new Thread(() -> serve(oSock)).start();
        }
    }

    static void serve(Socket oSock) {
        Peer p = new Peer();
        try (Socket s = oSock) {
            p.oOut = new PrintWriter(s.getOutputStream(), true);
            p.oAddr = s.getInetAddress();
            p.sPub = p.oAddr.getHostAddress() + ":" + s.getPort();
            BufferedReader oIn = new BufferedReader(new InputStreamReader(s.getInputStream()));
            for (String sLine; (sLine = oIn.readLine()) != null; ) handle(p, sLine.split(" ", -1));
        } catch (Exception e) {
        }
        drop(p);
    }

    static synchronized void drop(Peer p) {
        lPeer.remove(p);
        for (String sLink : new ArrayList<>(mLink.keySet())) {
            if (Arrays.asList(mLink.get(sLink)).contains(p)) close(sLink, p);
        }
    }

    static synchronized void handle(Peer p, String[] a) {
        Peer[] k = mLink.get(a.length > 1 ? a[1] : "");
        switch (a[0]) {
            case "LOGIN":
                p.aLogin = a;
                p.iFwdSpeed = Integer.parseInt(a[3]);
                p.sInfo = a[1] + " " + p.sPub + " " + a[4];
                lPeer.add(p);
                p.send("LOGIN");
                break;
            case "REQ":
                p.send("REPLY " + a[1]);
                break;
            case "OPEN":    // OPEN <session> <listen ID>
                Peer oDev = null, oFwd = null;
                for (Peer q : lPeer) {
                    if (q == p) continue;
                    if (q.aLogin[2].equals("1") && q.aLogin[1].equals(a[2])) oDev = q;
                    else if (q.iFwdSpeed > (oFwd == null ? 0 : oFwd.iFwdSpeed)) oFwd = q;
                }
                if (oDev == null) {
                    p.send("OFFLINE " + a[1]);
                    break;
                }
                String sLink = iLinkNext++ + (oFwd == null ? " 1 " : " 2 ");
                mLink.put(sLink.split(" ")[0], new Peer[] {p, oDev, oFwd});
                p.send("LINK " + a[1] + " " + sLink + oDev.sInfo + " " + a[2]);
                oDev.send("LINK 0 " + sLink + p.sInfo + " " + a[2]);
                if (oFwd != null) oFwd.send("FWDN " + ++oFwd.iFwdCount);
                break;
            case "DATA":    // DATA <link> <prio> <data>
                if (k == null) break;
                int iEnd = k[0] == p ? 1 : 0;
                if (k[2] == null) k[iEnd].send(String.join(" ", a));
                else k[2].send("FWD " + a[1] + " " + iEnd + " " + a[2] + " " + a[3]);
                break;
            case "BACK":    // from the forwarder
                if (k != null) k[Integer.parseInt(a[2])].send("DATA " + a[1] + " " + a[3] + " " + a[4]);
                break;
            case "CLOSE":
                close(a[1], p);
                break;
            case "SCAN":
                String sScan = "SCAN";
                for (Peer q : lPeer) {
                    if (q != p && q.aLogin[2].equals("1") && q.oAddr.equals(p.oAddr)) sScan += " " + q.aLogin[1] + " " + q.sPub;
                }
                p.send(sScan);
        }
    }

    // CLOSE to the ends of the link but p, and the new count to its forwarder.
    static void close(String sLink, Peer p) {
        Peer[] k = mLink.remove(sLink);
        if (k == null) return;
        for (int i = 0; i < 2; i++) {
            if (k[i] != p) k[i].send("CLOSE " + sLink);
        }
        if (k[2] != null && k[2] != p) k[2].send("FWDN " + --k[2].iFwdCount);
    }
}
