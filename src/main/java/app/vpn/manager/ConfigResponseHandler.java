package app.vpn.manager;

import app.vpn.model.ServerReportResponse;

/**
 * Stateless, so one shared instance serves every report request.
 */
public final class ConfigResponseHandler implements f.b.o.e_2<ServerReportResponse> {

    public static final ConfigResponseHandler INSTANCE = new ConfigResponseHandler();

    @Override
    public final void accept(ServerReportResponse response) {
        // 忽略上报结果
    }
}
