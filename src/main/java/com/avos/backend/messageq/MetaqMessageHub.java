/*
 * Sends string messages to MetaQ topics and subscribes a listener to them, using a ZooKeeper
 * connection and root for configuration. The constructor only stores settings. init splits the
 * topic list, builds one session factory, and then creates one producer per topic when the mode
 * writes and one consumer per topic when it reads. enqueue uses those producers, so it fails for
 * every topic until init has run in a writing mode. Received messages reach only the listener, and
 * partitions are picked by hashing each message's text.
 */
package com.avos.backend.messageq;

import com.taobao.metamorphosis.Message;
import com.taobao.metamorphosis.client.MessageSessionFactory;
import com.taobao.metamorphosis.client.MetaClientConfig;
import com.taobao.metamorphosis.client.MetaMessageSessionFactory;
import com.taobao.metamorphosis.client.consumer.ConsumerConfig;
import com.taobao.metamorphosis.client.consumer.MessageConsumer;
import com.taobao.metamorphosis.client.consumer.MessageListener;
import com.taobao.metamorphosis.client.producer.MessageProducer;
import com.taobao.metamorphosis.client.producer.PartitionSelector;
import com.taobao.metamorphosis.client.producer.SendResult;
import com.taobao.metamorphosis.cluster.Partition;
import com.taobao.metamorphosis.exception.MetaClientException;
import com.taobao.metamorphosis.utils.ZkUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaqMessageHub implements MessageHub {
	private static Logger logger = LoggerFactory.getLogger(MetaqMessageHub.class);
	String zkConnection = "127.0.0.1:2181";
	String topics = "avos-fetch-tasks;avos-refetch-tasks";
	String group = "avos-fetcher";
	String metaZkRoot = "/avos-fetch-meta";
	Set<String> topicSet = new HashSet<String>();
	
	private MessageSessionFactory sessionFactory = null;
	private Map<String, MessageConsumer> messageConsumers = new HashMap<String, MessageConsumer>();
	private Map<String, MessageProducer> messageProducers = new HashMap<String, MessageProducer>();
	private MessageListener listener = null;
	private MODE mode = MODE.Duplex;

	public MetaqMessageHub(String zkConnect, String topics, String group,
			String zkRoot, String mode, MessageListener listener) {
		this.zkConnection = zkConnect;
		this.topics = topics;
		this.group = group;
		this.metaZkRoot = zkRoot;
		// valueOf needs the exact constant name, such as Duplex. Any other spelling, or null,
		// throws before anything is logged.
		this.mode = MODE.valueOf(mode);
		this.listener = listener;		
		logger.info("new METAQMessageHub with zkConnect=" + this.zkConnection
				+ ", topics=" + this.topics + ", group=" + this.group + ", zkRoot="
				+ this.metaZkRoot + ", mode=" + this.mode);
	}

	static final HashedUrlPartitionSelector HASHED_URL_PARTITION_SELECTOR = new HashedUrlPartitionSelector();
	
	/**
	 * Routes each message by its attribute, which enqueue sets to the message text, so identical
	 * texts land in the same partition as long as the partition list is unchanged.
	 */
	static class HashedUrlPartitionSelector implements PartitionSelector {
		@Override
		public Partition getPartition(String topic, List<Partition> partitions,
				Message message) throws MetaClientException {
			if (partitions == null || partitions.isEmpty()) {
				return null;
			}
			String url = message.getAttribute();
			if (url == null) {
				return partitions.get(0);
			}
			int hash = hash(url);
			return partitions.get(hash % partitions.size());
		}
		private int hash(String url) {
			// Masking the sign bit keeps the modulo non-negative, where Math.abs would fail on
			// Integer.MIN_VALUE. For example, a hashCode of -7 becomes 2147483641, which picks
			// partition 1 of 4.
			return url.hashCode() & Integer.MAX_VALUE;
		}
	}

	private void initTopics(){
		if (topics != null && !topics.isEmpty()) {
			// Empty pieces are skipped and repeats collapse in the set, so "a;;b;a" gives the
			// topics a and b.
			String[] topicNames = topics.split(";");
			for (String topicName : topicNames) {
				if (!topicName.isEmpty()) {
					topicSet.add(topicName);
				}
			}
			logger.info("MetaqHub topics: {}", topicSet);
		} else {
			// A null or empty topic list makes init fail here, before any client is created.
			throw new RuntimeException("Empty topics for metaq");
		}
	}
	@Override
	public void init() {
		initTopics();
		MetaClientConfig metaClientConfig = new MetaClientConfig();
		final ZkUtils.ZKConfig zkConfig = new ZkUtils.ZKConfig();
		zkConfig.zkRoot = metaZkRoot;
		zkConfig.zkConnect = zkConnection;
		metaClientConfig.setZkConfig(zkConfig);
		try {
			sessionFactory = new MetaMessageSessionFactory(metaClientConfig);
			if (MODE.Simplex_Write == mode
					|| MODE.Duplex == mode) {
				for (String topic : topicSet) {
					MessageProducer producer = sessionFactory.createProducer(HASHED_URL_PARTITION_SELECTOR);
					this.messageProducers.put(topic, producer);
					// If publish throws, init aborts with producers for the earlier topics already
					// stored in the map.
					producer.publish(topic);
				}
			}
			if (MODE.Simplex_Read == mode
					|| MODE.Duplex == mode) {
				for (String topic : topicSet) {
					// Every consumer joins the same group, and 1024 * 512 (524288 bytes) is the
					// size limit handed to subscribe for each topic.
					MessageConsumer consumer = sessionFactory.createConsumer(new ConsumerConfig(group));
					this.messageConsumers.put(topic, consumer);
					consumer.subscribe(topic, 1024 * 512, listener)
					.completeSubscribe();
				}
			}
			logger.info("successfully initialize METAQMessageHub with zkConnect="
					+ this.zkConnection + ", topics=" + this.topicSet + ", group=" + this.group
					+ ", zkRoot=" + this.metaZkRoot + ", mode=" + this.mode);
		}
		catch (MetaClientException ex) {
			logger.error("failed to initialize meta client. cause: " +
					ex.getMessage());
			throw new RuntimeException("failed to initialize meta client", ex);
		}
	}

	@Override
	public void enqueue(String topic, String msg) {
		MessageProducer producer = this.messageProducers.get(topic);
		if (null == producer) {
			throw new RuntimeException("No topic named: " + topic);
		}
		try{
			// The text is sent as default-charset bytes and again as the attribute that the
			// partition selector hashes.
			Message message = new Message(topic, msg.getBytes(), msg);
			SendResult sendResult = producer.sendMessage(message);
			if (!sendResult.isSuccess()) {
				logger.warn(
						"Send message failed,error message: {}",
						sendResult.getErrorMessage());
				// This exception is caught just below, as is any send error or a null msg, so
				// callers see the wrapped "failed to send message" error with this one as its
				// cause.
				throw new RuntimeException("Send message failed,error message: " + sendResult.getErrorMessage());
			} else {
				logger.debug("Send message successfully,sent to {}", sendResult.getPartition());
			}
		}
		catch (Exception ex) {
			logger.warn("failed to send message. cause: " +
					ex.getMessage());
			throw new RuntimeException("failed to send message", ex);
		}
	}

	@Override
	public String dequeue(String topic, int timeout) {
		// Messages are delivered only through the listener given at construction; this method
		// always returns null.
		logger.warn("not-supported method.");
		return null;
	}

}
