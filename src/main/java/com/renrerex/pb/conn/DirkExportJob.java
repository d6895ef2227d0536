package com.renrerex.pb.conn;

/**
 * One export of a drawfx drawing's frames that the host asked for; the host knows it by its id (the folder).
 */
class DirkExportJob {

    final String exportId;

    DirkExportJob(String exportId) {
        this.exportId = exportId;
    }
}
