/*
 * Runs a console demo that reads a device ID, starts the native connect library, opens that ID and
 * then polls the library for events in one loop. The handle from jniInitialize (iLID) is passed to
 * every later call, and the session handle from jniOpen (iSess) is used for writes. A poll timeout
 * serves as an idle tick that sends a greeting and starts a LAN scan once. Other events are
 * dispatched by numeric code to a matching query call whose result is printed. jniCleanup runs
 * after the loop but is not reached if initialization fails.
 */
package com.example.democonnect;

import com.peergine.connect.pgJniConnect;

import java.util.Scanner;

public class demoJniConnect {
    /**
     * Shared static Scanner on standard input; main reads a single token from it.
     */
    static Scanner in = new Scanner(System.in);

    public static void main(String[] args) {
        System.out.print("Input listen device id: ");
        // next() reads one whitespace-delimited token, so an ID containing a space is cut at the
        // first space.
        String sDevID = in.next();

        int iErr;
        // 设置转发速度参数
        String sConfig = "(ForwardSpeed){1000000}";
        pgJniConnect.jniSetConfig(sConfig);
        // 初始化
        iErr = pgJniConnect.jniInitialize(
                0,
                "testJni",
                "",
                "connect.peergine.com:7781",
                "",
                "relay.peergine.com:443",
                0,
                0,
                0,
                0,
                30,
                0,
                0,
                0);
        // A negative result is an error code; the demo prints it and returns without jniCleanup,
        // since no handle value was stored.
        if (iErr < 0) {
            System.out.println("jniInitialize: iErr=" + iErr);
            return;
        }
        // A non-negative result from jniInitialize is kept as the instance handle and passed as
        // the first argument to every later library call.
        int iLID = iErr;

        // 打开监听设备ID
        int iSess = 0;
        // Records whether a LAN scan has started, so jniLanScanStart succeeds at most once; a
        // failed start leaves it false and the next timeout tries again.
        boolean bLanScan = false;

        // The loop only exits on a jniEvent error other than -7 or on a jniOpen failure, and
        // jniCleanup runs after either. While iSess is 0 the device is
        // reopened, so a session closed by the peer is recovered on the next pass.
        while (true) {
            // iSess is 0 on the first pass, or after PG_EVENT_CLOSE cleared it for the session
            // this loop opened.
            if (iSess == 0) {
                iErr = pgJniConnect.jniOpen(iLID, sDevID);
                if (iErr < 0) {
                    System.out.println("jniOpen: iErr=" + iErr);
                    break;
                }
                // The non-negative jniOpen result is the session that jniWrite uses on each
                // timeout and that PG_EVENT_CLOSE compares against.
                iSess = iErr;
            }

            // A fresh OutEvent on each pass is handed to jniEvent, which supplies iEventNow and
            // iSessNow for the switch below.
            pgJniConnect.OutEvent oEvent = new pgJniConnect.OutEvent();
            // Blocks for the next event, with 10000 as the wait argument.
            iErr = pgJniConnect.jniEvent(iLID, 10000, oEvent);
            if (iErr < 0) {
                // Only the -7 result marked as timeout is tolerated; any other negative result
                // leaves the loop.
                if (iErr != -7) {    // 超时
                    System.out.println("jniEvent: iErr=" + iErr);
                    break;
                }
                // 超时处理：发送数据
                try {
                    String sSend = "Hello Peergine";
                    // Encodes the greeting with the JDK "UTF8" charset alias and writes it on the
                    // opened session with 1 as the last argument; a write error is printed but the
                    // loop keeps running.
                    iErr = pgJniConnect.jniWrite(iLID, iSess, sSend.getBytes("UTF8"), 1);
                    if (iErr < 0) {
                        System.out.println("jniWrite: iErr=" + iErr);
                    }
                } catch (Exception e) {

                }
                // 触发局域网搜索
                if (!bLanScan) {
                    // Only a non-negative jniLanScanStart result marks the scan as started; found
                    // devices are read later in the PG_EVENT_LAN_SCAN case (32).
                    if (pgJniConnect.jniLanScanStart(iLID) >= 0) bLanScan = true;
                }
                // Skips the switch because the timeout path has no event to dispatch.
                continue;
            }
            // Codes not listed here match no case and are ignored, and the loop polls again.
            switch (oEvent.iEventNow) {
                // 请求连接事件 (PG_EVENT_CONNECT)
                case 1: {
                    System.out.println("PG_EVENT_CONNECT: iSessNow=" + oEvent.iSessNow);
                    // Answers the connect request with jniConnected for iSessNow, which can be a
                    // session other than iSess.
                    pgJniConnect.jniConnected(iLID, oEvent.iSessNow);
                } break;

                // 连接被关闭事件 (PG_EVENT_CLOSE)
                case 2: {
                    System.out.println("PG_EVENT_CLOSE: iSessNow=" + oEvent.iSessNow);
                    pgJniConnect.jniClose(iLID, oEvent.iSessNow);
                    // Only the loop's own session resets iSess, which makes the next pass call
                    // jniOpen again; other sessions are just closed.
                    if (oEvent.iSessNow == iSess) iSess = 0;
                } break;

                // 连接写事件 (PG_EVENT_WRITE)
                case 3: {
                    System.out.println("PG_EVENT_WRITE: iSessNow=" + oEvent.iSessNow);
                    // Calls jniPend with 1 as the last argument each time the session reports a
                    // write event.
                    pgJniConnect.jniPend(iLID, oEvent.iSessNow, 1);
                } break;

                // 连接读事件 (PG_EVENT_READ)
                case 4: {
                    System.out.println("PG_EVENT_READ: iSessNow=" + oEvent.iSessNow);
                    // 获取数据
                    pgJniConnect.OutRead oRead = new pgJniConnect.OutRead();
                    // Reads with 4096 as the size argument into oRead; a negative result is
                    // printed and no data is decoded.
                    iErr = pgJniConnect.jniRead(iLID, oEvent.iSessNow, 4096, oRead);
                    if (iErr < 0) {
                        System.out.println("jniRead: iErr=" + iErr);
                    }
                    else {
                        try {
                            // Decodes the whole of byBuf as UTF-8 and prints it along with the
                            // iPrio value from the same read.
                            String sRead = new String(oRead.byBuf, "UTF-8");
                            System.out.println("jniRead: Data=" + sRead + ", Prio=" + oRead.iPrio);
                        } catch (Exception e) {

                        }

                    }
                } break;

                // 连接中断事件 (PG_EVENT_OFFLINE)
                case 5: {
                    System.out.println("PG_EVENT_OFFLINE: iSessNow=" + oEvent.iSessNow);
                } break;

                // 连接信息事件 (PG_EVENT_INFO)
                case 6: {
                    System.out.println("PG_EVENT_INFO: iSessNow=" + oEvent.iSessNow);
                    pgJniConnect.OutInfo oInfo = new pgJniConnect.OutInfo();
                    iErr = pgJniConnect.jniInfo(iLID, oEvent.iSessNow, oInfo);
                    if (iErr < 0) {
                        System.out.println("jniInfo: iErr=" + iErr);
                    }
                    else {
                        System.out.println("jniInfo: sPeerID=" + oInfo.sPeerID + ", sAddrPub=" + oInfo.sAddrPub + ", sAddrPriv=" + oInfo.sAddrPriv + ", sListenID=" + oInfo.sListenID + ", iCnntType=" + oInfo.iCnntType);
                    }
                } break;

                // 服务器事件 (PG_EVENT_SVR_LOGIN)
                case 16: {
                    System.out.println("PG_EVENT_SVR_LOGIN: ");
                    // Sends a text request to the server on each login event; a failure is only
                    // printed.
                    iErr = pgJniConnect.jniServerRequest(iLID, "Hello Server", 0);
                    if (iErr < 0) {
                        System.out.println("jniServerRequest: iErr=" + iErr);
                    }
                } break;
                // PG_EVENT_SVR_LOGOUT
                case 17: {
                    System.out.println("PG_EVENT_SVR_LOGOUT: ");
                } break;
                // PG_EVENT_SVR_REPLY
                case 18: {
                    System.out.println("PG_EVENT_SVR_REPLY: ");
                    pgJniConnect.OutSvrReply oReply = new pgJniConnect.OutSvrReply();
                    // Fetches the server reply into oReply and prints its sData text on success.
                    iErr = pgJniConnect.jniServerReply(iLID, oReply);
                    if (iErr < 0) {
                        System.out.println("jniServerReply: iErr=" + iErr);
                    }
                    else {
                        System.out.println("jniServerReply: Data=" + oReply.sData);
                    }
                } break;
                // PG_EVENT_SVR_NOTIFY
                case 19: {
                    System.out.println("PG_EVENT_SVR_NOTIFY: ");
                    pgJniConnect.OutSvrNotify oNotify = new pgJniConnect.OutSvrNotify();
                    // Fetches the notification into oNotify; its sData is printed only when
                    // jniServerNotify does not fail.
                    iErr = pgJniConnect.jniServerNotify(iLID, oNotify);
                    if (iErr < 0) {
                        System.out.println("jniServerNotify: iErr=" + iErr);
                    }
                    else {
                        System.out.println("jniServerNotify: Data=" + oNotify.sData);
                    }
                } break;

                // 局域网搜索事件 (PG_EVENT_LAN_SCAN)
                case 32: {
                    System.out.println("PG_EVENT_LAN_SCAN: ");
                    pgJniConnect.OutLanScanResult oScan = new pgJniConnect.OutLanScanResult();
                    iErr = pgJniConnect.jniLanScanResult(iLID, oScan);
                    if (iErr < 0) {
                        System.out.println("jniLanScanResult: iErr=" + iErr);
                    }
                    else {
                        // Prints each scan entry with its index; an empty Result array prints
                        // nothing.
                        for (int i = 0; i < oScan.Result.length; i++) {
                            System.out.println("jniLanScanResult[" + i +"]: sID=" + oScan.Result[i].sID + ", sAddr=" + oScan.Result[i].sAddr);
                        }
                    }
                } break;

                // 中继状态事件 (PG_EVENT_PEER_FWD_STATUS)
                case 33: {
                    System.out.println("PG_EVENT_PEER_FWD_STATUS: ");
                    pgJniConnect.OutPeerFwdStatus oFwd = new pgJniConnect.OutPeerFwdStatus();
                    iErr = pgJniConnect.jniPeerFwdStatus(iLID, oFwd);
                    if (iErr < 0) {
                        System.out.println("jniPeerFwdStatus: iErr=" + iErr);
                    }
                    else {
                        // Prints the forward status and session count reported by
                        // jniPeerFwdStatus.
                        System.out.println("jniPeerFwdStatus: iStatus=" + oFwd.iStatus + ", iSessCount=" + oFwd.iSessCount);
                    }
                } break;
                // PG_EVENT_PEER_FWD_STATISTIC
                case 34: {
                    System.out.println("PG_EVENT_PEER_FWD_STATISTIC: ");
                    pgJniConnect.OutPeerFwdStatistic oFwd = new pgJniConnect.OutPeerFwdStatistic();
                    iErr = pgJniConnect.jniPeerFwdStatistic(iLID, oFwd);
                    if (iErr < 0) {
                        System.out.println("jniPeerFwdStatistic: iErr=" + iErr);
                    }
                    else {
                        // Prints the speed and byte count from jniPeerFwdStatistic.
                        System.out.println("jniPeerFwdStatistic: iSpeed=" + oFwd.iSpeed + ", iByteCount=" + oFwd.iByteCount);
                    }
                } break;
                // PG_EVENT_PEER_FWD_STAT_USED
                case 35: {
                    System.out.println("PG_EVENT_PEER_FWD_STAT_USED: ");
                    pgJniConnect.OutPeerFwdStatUsed oFwd = new pgJniConnect.OutPeerFwdStatUsed();
                    iErr = pgJniConnect.jniPeerFwdStatUsed(iLID, oFwd);
                    if (iErr < 0) {
                        System.out.println("jniPeerFwdStatUsed: iErr=" + iErr);
                    }
                    else {
                        // Prints send and receive speed and byte counts from jniPeerFwdStatUsed;
                        // as in every case, an error here does not end the loop.
                        System.out.println("jniPeerFwdStatUsed: iSendSpeed=" + oFwd.iSendSpeed + ", iSendByteCount=" + oFwd.iSendByteCount
                                + ", iRecvSpeed=" + oFwd.iRecvSpeed + ", iRecvByteCount=" + oFwd.iRecvByteCount);
                    }
                } break;
            }
        }

        // 清理
        pgJniConnect.jniCleanup(iLID);
        System.out.println("jniCleanup");
    }
}
