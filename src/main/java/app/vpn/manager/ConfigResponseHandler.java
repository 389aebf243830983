/*
 * No-op consumer for the server report response in fetchServerList; only errors are handled, by
 * ErrorLogger.
 */
package app.vpn.manager;

import app.vpn.model.ServerReportResponse;

import io.reactivex.functions.Consumer;

public final class ConfigResponseHandler implements Consumer<ServerReportResponse> {

    public static final ConfigResponseHandler INSTANCE = new ConfigResponseHandler();

    @Override
    public final void accept(ServerReportResponse response) {
        // 忽略上报结果
    }
}
