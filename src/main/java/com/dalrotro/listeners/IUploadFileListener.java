package com.dalrotro.listeners;

/** 
 * @项目名称: DalroTro
 * @包名: com.dalrotro.listeners
 * @描述: 文件上传回调
 */
public interface IUploadFileListener {
	/**
	 * Exactly one of these outcomes reports how an upload ended.
	 */
	public void onUploadCancel();

	public void onUploadError();

	public void onUploadSuccess();

}
