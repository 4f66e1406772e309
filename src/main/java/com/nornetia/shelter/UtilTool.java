/*
 * File helpers for a local version check: copy an asset out of the APK, test for a file, read a
 * stored version and compare dotted versions.
 */
package com.nornetia.shelter;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UtilTool {

	// 把apk里的asset文件拷贝到destPath
	public static void CopyFiles(Context context, String assetName, String destPath) throws IOException {
		InputStream in = context.getAssets().open(assetName);
		OutputStream out = new FileOutputStream(destPath);
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			// Both streams are closed even when a read or write fails.
			out.close();
			in.close();
		}
	}

	public static boolean IsFileExist(String path) {
		// Uses isFile, so a directory at path counts as absent.
		return new File(path).isFile();
	}

	// local_version.dat的内容为"local_version=版本号"，返回版本号
	public static String GetVersionDataInFile(String path) throws IOException {
		String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).trim();
		// indexOf returns -1 when there is no '=', so the whole trimmed text is returned;
		// "local_version=1.2.3" gives "1.2.3".
		return text.substring(text.indexOf('=') + 1).trim();
	}

	// 按"."分段逐段比较数字，a小于、等于、大于b时分别返回<0、0、>0，缺少的段按0算
	public static int compareVersion(String a, String b) {
		String[] partsA = a.split("\\.");
		String[] partsB = b.split("\\.");
		for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
			// Every segment must be a number or parseLong throws. "1.10" against "1.9" gives 1,
			// and "1.2" against "1.2.0" gives 0.
			long numA = i < partsA.length ? Long.parseLong(partsA[i].trim()) : 0;
			long numB = i < partsB.length ? Long.parseLong(partsB[i].trim()) : 0;
			if (numA != numB) {
				return numA < numB ? -1 : 1;
			}
		}
		return 0;
	}
}
