package kd.swc.hspp.business.mservice.ocr;

import kd.swc.hspp.business.mservice.ocr.entity.AlgoResultOrcData;

/**
 * 图片识别服务
 */
public interface IOcrService {

    static IOcrService getInstance() {
        return new OcrServiceImpl();
    }

    /**
     * 识别图片
     *
     * @param entityNumber 发起识别的实体
     * @param algoNumber 识别算法，如银行卡 OPM-BankCard
     * @param imageBase64 图片（base64）
     * @return 算法服务的结果
     */
    AlgoResultOrcData distinguishOcrImage(String entityNumber, String algoNumber, String imageBase64);
}
