/*
 * Downloads text from one URL with a blocking GET through AppPrefs.fetch and trims surrounding
 * whitespace; errors go to whoever calls call.
 */
package app.vpn.core;

import app.common.AppPrefs;

import java.util.concurrent.Callable;

/**
 * 下载 Trojan 密码文件
 */
public final class CertDownloader implements Callable<String> {

    public final String url;

    public CertDownloader(String url) {
        this.url = url;
    }

    @Override
    public String call() throws Exception {
        return AppPrefs.fetch(url, null).trim();
    }
}
