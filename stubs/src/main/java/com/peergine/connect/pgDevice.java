// Stand-in for the listen device that the demo opens. Start: pgDevice <listenID> <host:port>.
// It accepts each session and writes back all it reads, at the same priority.
package com.peergine.connect;

public class pgDevice {
    public static void main(String[] args) {
        int iLID = pgJniConnect.jniInitialize(1, args[0], "", args[1], "", "", 0, 0, 0, 0, 30, 0, 0, 0);
        pgJniConnect.OutEvent Out = new pgJniConnect.OutEvent();
        pgJniConnect.OutRead oRead = new pgJniConnect.OutRead();
        int iErr = Math.min(iLID, 0);
        while (iErr == 0 || iErr == -7) {
            iErr = pgJniConnect.jniEvent(iLID, 10000, Out);
            if (iErr < 0) continue;
            System.out.println("pgDevice: iEventNow=" + Out.iEventNow);
            if (Out.iEventNow == 1) pgJniConnect.jniConnected(iLID, Out.iSessNow);
            if (Out.iEventNow == 2) pgJniConnect.jniClose(iLID, Out.iSessNow);
            if (Out.iEventNow == 4 && pgJniConnect.jniRead(iLID, Out.iSessNow, 4096, oRead) >= 0) {
                pgJniConnect.jniWrite(iLID, Out.iSessNow, oRead.byBuf, oRead.iPrio);
            }
        }
        pgJniConnect.jniCleanup(iLID);
    }
}
