/*
 * Sends a base64 image to the named algorithm through AlgoServer and maps the returned JSON onto
 * AlgoResultOrcData with fastjson.
 */
package kd.swc.hspp.business.mservice.ocr;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.AlgoServer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hspp.business.mservice.ocr.entity.AlgoResultOrcData;

/**
 * 图片识别服务：交由算法服务识别
 */
public class OcrServiceImpl implements IOcrService {

    private static final Log LOGGER = LogFactory.getLog(OcrServiceImpl.class);

    @Override
    public AlgoResultOrcData distinguishOcrImage(String entityNumber, String algoNumber, String imageBase64) {
        AlgoResultOrcData result = JSON.parseObject(AlgoServer.call(algoNumber, imageBase64), AlgoResultOrcData.class);
        // entityNumber is used only in this log line, together with the returned error code.
        LOGGER.info("OCR for {}: errorCode {}", entityNumber, result.getErrorCode());
        return result;
    }
}
