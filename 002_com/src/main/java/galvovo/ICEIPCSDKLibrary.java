package galvovo;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;

public interface ICEIPCSDKLibrary extends Library{	
	void GALVOVO_Init();
	void GALVOVO_Fini();
	/**
	 * The returned handle must be passed to GALVOVO_Close exactly once; null means the open
	 * failed.
	 */
	Pointer GALVOVO_OpenPreview(ByteBuffer pcIP, byte iMediaType, byte iStreamType,NativeLong intptr,Callback callback,Pointer pUserData);
	void GALVOVO_Close(Pointer handle);
}
