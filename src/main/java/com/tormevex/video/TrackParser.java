package com.tormevex.video;

import com.tormevex.video.net.TaskEntity;

/**
 * 监测请求的响应, 原样返回
 */
public class TrackParser implements TaskEntity.Parser {

	@Override
	public Object parse(String body) {
		// Tracking replies need no parsing.
		return body;
	}
}
