package tmax.webt.io.queue;

import jeus.util.logging.Journal;

import tmax.webt.WebtBuffer;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtConnectionID;

/**
 * WebTOB Server와 통신을 위한 RQ/URQ 큐 객체 테이블<br>
 * 
 * 수신 메시지를 header의 CD 값에 해당하는 RQ 큐에 삽입한다.<br>
 * 
 * @see RQQueue
 */
public final class RQTable {
	/**
	 * Service 요청 클라이언트가 SID를 보낸 서비스 개별 큐의 리스트
	 */
	private RQQueue[] rqList;

    /**
	* 에러 메시지 및  trace 메시지의 출력을 담당한다.
	*/
    private final Journal logger;

	/**
	 * WebtConnectionID 를 파라메터로 갖는 RQTable 생성자
	 * @param connectionID 프로세스단위의 식별자
	 * @param size 최대 SID 값 지원 크기
	 */
    public RQTable(WebtConnectionID connectionID, int size) {
        this.connectionID = connectionID;
        this.logger = WebtLogger.getLogger(connectionID);
		this.rqList = new RQQueue[size];
		for (int i = 0; i < size; i++) {
			this.rqList[i] = new RQQueue(connectionID);			
		}
	}

	/**
	 * 수신메시지를 해당 index의 수신 메시지 큐에 삽입<br>
	 * 
	 * @param rcvbuf WebtBuffer 객체 
	 */
	public void put(WebtBuffer rcvbuf) {
		WebtHeader header = rcvbuf.getHeader();
		int ind = header.getSvciCd();
		
		if(ind >= 0 && ind < rqList.length){
			rqList[ind].put(rcvbuf);
		} else{
            logger.debug(
                MessageUtil.getText(
                    connectionID,
					1600,
					String.valueOf(ind),
                    header));
		}
	}

	/**
	 * 해당 index에 해당하는 RQ 큐를 리턴한다.<br>
	 * @param cd RQ 식별자
	 * @return RQ queue
	 */
    public RQQueue get(Integer cd) {
		RQQueue queue = null;
		
		// cd가 null이면 수신 메시지가 있는 첫 번째 queue를 찾는다.
		if(cd == null){
			for(int i=0; i<rqList.length; i++){
				if(!rqList[i].isEmpty()){ 
					queue =  rqList[i];
					break;
				}
			}

			if(queue == null){
				logger.debug(
					MessageUtil.getText(
						connectionID,
						1600,
						cd));
				return null;					
			}
			return queue;
		}
		int ind = cd.intValue();
		
		if(ind >= 0 && ind < rqList.length){
			queue = rqList[ind];			
		} else{
			logger.debug(
				MessageUtil.getText(
					connectionID,
					1600,
					String.valueOf(ind)));
			return null;
		}

		return queue;
	}

	/**
	 * request Queue 관련 resource를 release한다.
	 */
	public void shutdown() {

		for (int i = 0; i < rqList.length; i++) {
			rqList[i] = null;
		}
	}

    /**
	* 프로세스 단위의 식별자. 트레이스 메시지를 기록하기 위해 사용한다.
	*/
    private final WebtConnectionID connectionID;

}
