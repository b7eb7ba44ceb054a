package tmax.webt.te;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import tmax.webt.WebtBuffer;
import tmax.webt.io.WebtHeader;

/**
 * Attach 정보를 갖기위한 Class
 */
public class TEAttachInformation {
	private TEAttachId attachId; 		//Attach 정보를 위한 유니크한 아이디
	private long attachFlags; 			//폼에 대한 정보
	private long attachType; 			//TPEU_FILE이면 파일
	private long attachSize; 			//Attach 사이즈
	private String attachPath; 			//파일의 위치
	private long reserved1; 			//Reserved
	private long reserved2; 			//Reserved
	private File attachFile;			//File Attach Field
	
	/**
	  * Attach 구조체를 생성하기 위한 생성자
	  * @param  attachId Attach 아이디
	  * @param  attachFlags Attach flags
	  * @param  attachType Attach type
	  * @param  attachSize Attach data의 Size
	  * @param  attachPath Attach data가 저장된 위치
	*/ 
	public TEAttachInformation(TEAttachId attachId, long attachFlags, long attachType, long attachSize, String attachPath){
		this.attachId=attachId;
		this.attachFlags=attachFlags;
		this.attachType=attachType;
		this.attachSize=attachSize;
		this.attachPath=attachPath;
	}

	/**
	  * Attach 아이디를 반환하기 위한 메소드
	  * @return Attach 아이디
	*/
	public TEAttachId getAttachId(){
		return this.attachId;
	}

	/**
	  * Attach flags를 반환하기 위한 메소드
	  * @return Attach flags
	*/
	public long getAttachFlags(){
		return this.attachFlags;
	}

	/**
	  * Attach type을 반환하기 위한 메소드
	  * @return Attach type
	*/
	public long getAttachType(){
		return this.attachType;
	}

	/**
	  * Attach data의 size를 반환하기 위한 메소드
	  * @return Attach data의 size
	*/
	public long getAttachSize(){
		return this.attachSize;
	}

	/**
	  * Attach 아이디를 지정하기 위한 메소드
	  * @param  id Attach 아이디
	*/
	public void setAttachId(TEAttachId id){
		this.attachId=id;
	}

	/**
	  * Attach flags를 지정하기 위한 메소드
	  * @param  flags Attach flags
	*/
	public void setAttachFlags(long flags){
		this.attachFlags=flags;
	}

	/**
	  * Attach type을 지정하기 위한 메소드
	  * @param  type Attach type
	*/
	public void setAttachType(long type){
		this.attachType=type;
	}

	/**
	  * Attach data의 size를 지정하기 위한 메소드
	  * @param  size Attach data의 size
	*/
	public void setAttachSize(long size){
		this.attachSize=size;
	}

	/**
	  * Attach data의 위치를 지정하기 위한 메소드
	  * @param  path Attach data의 위치
	*/
	public void setAttachPath(String path){
		this.attachPath=path;
	}
	
	/**
	  * Attach 위치에 있는 파일의 size를 반환하기 위한 메소드
	  * @return  파일의 size, 오류가 발생했을 경우 TP_PARAMERR
	*/
	int getAttachFileSize(){
		if (attachPath==null)
		{
			return (TEException.TP_PARAMERR);	//Param error
		}
		else
		{
			try{
				// This field is kept so that readAttachData reads the same file that was sized
				// here.
				attachFile = new File(attachPath);
				
				if(!attachFile.exists())
				{
					return(TEException.TP_PARAMERR);
				}
				return (int)attachFile.length();
			}
			catch(Exception e){
				return (TEException.TP_PARAMERR);
			}
		}
	}

	/**
	  * Attach 위치에 있는 파일의 데이터를 버퍼로 읽는 메소드
	  * @param data 버퍼
	  * @param offset 버퍼에서 쓰기 시작할 위치
	  * @throws TEException 읽기에 실패했을 경우 (TP_SYSTEM)
	*/
	void readAttachData(byte[] data,int offset) throws TEException {
		try{
			
			// attachFile must already be set by getAttachFileSize, or the read fails and is
			// reported as TP_SYSTEM.
			DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(attachFile)));
			try{
				// The buffer needs room for the whole file from offset. If the file is now shorter
				// than when it was sized, the read fails.
				dis.readFully(data,offset,(int)attachFile.length());
			}
			finally{
				dis.close();
			}
		}
		catch (Exception e){
			throw new TEException(TEException.TP_SYSTEM, e);
		}
	}

	/**
	  * 수신된 Attach 데이터를 Attach 위치의 파일에 쓰는 메소드
	  * @param writeBuff 버퍼
	  * @param action_flag 2이면 파일을 쓰지 않음
	  * @return  TP_ATTACH_RECEIVED
	  * @throws TEException 쓰기에 실패했을 경우 (TP_ATTACH_FAILED)
	*/
	int writeAttachData(WebtBuffer writeBuff,int action_flag){
		try{
			// With flag 2 the data is taken as received and attachFile is not touched.
			if (action_flag==2){
				return (TEException.TP_ATTACH_RECEIVED);
			}

			else{
				attachFile = new File(attachPath);
				attachFile.createNewFile();
				
				WebtHeader header = writeBuff.getHeader();
				int attach_size = header.getEtc();
				// The attachment is the tail of the service data: with svciLen 100 and etc 30,
				// bytes 70 to 99 are written to the file.
				int data_size = header.getSvciLen()-attach_size;  // SEND DATA 
				byte[] attach_data = writeBuff.getBytes();
				
				// Opening the stream truncates any existing file, so earlier contents are
				// replaced.
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(attachFile));
				bos.write(attach_data,data_size,attach_size);
				bos.flush();
				bos.close();
				return TEException.TP_ATTACH_RECEIVED;
			}				
		}
		catch (Exception e){
			// No throws clause is declared, so TEException is unchecked here. Any I/O or range
			// error becomes TP_ATTACH_FAILED.
			throw new TEException(TEException.TP_ATTACH_FAILED,e);
		}
	}

}
