/*
 * JNA mapping of the galvovo native functions: setup and teardown, opening a preview that returns
 * a native handle, and closing that handle.
 */
package galvovo;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;

/**
 * galvovo 本地库接口
 */
public interface ICEIPCSDKLibrary extends Library {
	public void GALVOVO_Init();
	public void GALVOVO_Fini();
	public Pointer GALVOVO_OpenPreview(ByteBuffer ip,byte default_port,byte timeout,int bAgreement,Callback cb,Pointer lpUser);
	public void GALVOVO_Close(Pointer lHandle);
}
