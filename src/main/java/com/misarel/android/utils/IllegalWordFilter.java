/*
 * Holds a singleton list of blocked words and checks text against it by case-insensitive substring
 * match. Each loader reads one word per non-blank line, trimmed and lowercased. The asset loader
 * replaces the list, while the file-path loader appends to it. isIllegalWord trims and lowercases
 * the input, then returns true on the first listed word it contains.
 */
package com.misarel.android.utils;

import android.content.res.AssetManager;

import com.misarel.android.MainActivityHolder;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class IllegalWordFilter {
	private List<String> words;	//!<存储屏蔽字的list。

	private static IllegalWordFilter instance;
	
	private IllegalWordFilter(){}
	
	/**
	 * 获取IllegalWordFilter的单例操作对象
	 *
	 * @return IllegalWordFilter的单例操作对象
	 */
	public static IllegalWordFilter getInstance(){
		if(instance == null){
			instance = new IllegalWordFilter();
		}
		return instance;
	}
	
	/**
	 * 通过文件路径加载屏蔽字
	 *
	 * @param fullPath 文件路径
	 */
	public void loadWordsWithFullPath(String fullPath){
		// Appends to any words already loaded; a missing or unreadable file is logged and leaves
		// the list as it was.
		if (words == null) {
			words = new ArrayList<String>();
		}
		try (InputStream is = new FileInputStream(fullPath)) {
			loadWordsWithInputSteam(is);
		} catch (IOException e) {
			LogUtils.e(getClass().getSimpleName(), "loadWordsWithAssetsFile exception:"+e.toString()+",fullPath:"+fullPath);
		}
	}
	
	/**
	 * 通过文件输入流加载屏蔽字
	 *
	 * @param is 文件输入流
	 */
	public void loadWordsWithInputSteam(InputStream is) throws IOException{
		// Expects words to exist already, which both loaders ensure before calling; blank lines
		// are skipped.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line = reader.readLine();
		while(line!=null){
			if(line.trim().length()>0){
				words.add(line.trim().toLowerCase());
			}
			line = reader.readLine();
		}
		reader.close();
	}
	
	/**
	 * 加载Android文件目录下固定编码为UTF-8的字库文件
	 *
	 * @param assetsFile 文件路径
	 */
	public void loadWordsWithAssetsFile(String assetsFile){
		// Replaces earlier words, so loading an asset discards any list built before it.
		words = new ArrayList<String>();
		AssetManager  assets = MainActivityHolder.ACTIVITY.getAssets();
        if (assets != null) {
			try (InputStream is = assets.open(assetsFile)) {
				if(is!=null){
					loadWordsWithInputSteam(is);
				}
			} catch (IOException e) {
				LogUtils.e(getClass().getSimpleName(), "loadWordsWithAssetsFile exception:"+e.toString()+",assetsFile:"+assetsFile);
			}
        }
	}

	/**
	 * 检测内容中是否包含屏蔽字
	 *
	 * @param content 需检测的文本
	 * @return 包含屏蔽字返回为true
	 */
	public boolean isIllegalWord( String content ) {
		// 空字符串不算做屏蔽字
		if(content==null){
			return false;
		}
		content = content.trim();
		if (content.length() == 0) {
			return false;
		}
		
		if (words == null || words.size() == 0) {
			return false;
		}
		content = content.toLowerCase();

		// Example: the word "abc" and content " xABCy " give "xabcy", which contains "abc", so the
		// result is true. Because matching is by substring, a short word also matches inside
		// longer words.
		for (String word : words) {
			if (content.contains(word)) {
				return true;
			}
		}
		return false;
	}
	
}
