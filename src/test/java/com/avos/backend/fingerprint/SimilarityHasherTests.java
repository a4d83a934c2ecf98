/*
 * Exercises SimilarityHasher, which turns a text into a long fingerprint using a Lucene-backed
 * tokenizer and a hash implementation chosen by class name. Each test builds the same pipeline: a
 * CommonTokenizer with a StandardAnalyzer, then a hasher given the FNVHash class name and that
 * tokenizer. It then hashes two texts and compares the results with calcHamingDistance. One test
 * expects identical English texts to give distance zero; the other expects two different Chinese
 * passages to give a nonzero distance.
 */
package com.avos.backend.fingerprint;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.util.Version;
import org.junit.Assert;
import org.junit.Test;

public class SimilarityHasherTests {

    public static final String USER_AGENT_STRING = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/535.1 (KHTML, like Gecko) Ubuntu/11.10 Chromium/14.0.835.202 Chrome/14.0.835.202 Safari/535.1";

    @Test
    public void test() {
        String text1 = "The archaeological excavations in Sanxingdui-Jinsha Ruins demonstrate Chengdu's importance as a gathering place for ancient peoples for at least four thousand years. More than three thousand years ago, during the period of Shang and dynasties, it became the center of Shu culture. Two thousand and three hundred years ago, Kaiming IX, the king of ancient Shu, established the location as a capital city called Chengdu (literally means 'becoming capital') after the Chinese saying 'It takes one year to form a community, two years to form a town, and three years to form a capital'.";
        // text2 is character-for-character the same as text1, so equal fingerprints are expected.
        String text2 = "The archaeological excavations in Sanxingdui-Jinsha Ruins demonstrate Chengdu's importance as a gathering place for ancient peoples for at least four thousand years. More than three thousand years ago, during the period of Shang and dynasties, it became the center of Shu culture. Two thousand and three hundred years ago, Kaiming IX, the king of ancient Shu, established the location as a capital city called Chengdu (literally means 'becoming capital') after the Chinese saying 'It takes one year to form a community, two years to form a town, and three years to form a capital'.";
        CommonTokenizer tokenizer = new CommonTokenizer();
        // Version.LUCENE_31 pins the analyzer's tokenizing rules to that compatibility level; both
        // tests use the same setting so their results are built the same way.
        tokenizer.setAnalyzer(new StandardAnalyzer(Version.LUCENE_31));
        // The hash implementation is selected by its fully qualified class name rather than by an
        // instance.
        SimilarityHasher hasher = new SimilarityHasher("com.avos.backend.fingerprint.hash.FNVHash");
        hasher.setTokenizer(tokenizer);

        long result1 = hasher.hash(text1);
        System.out.println(result1);
        long result2 = hasher.hash(text2);
        System.out.println(result2);
        System.out.println("haming distance is: " + SimilarityHasher.calcHamingDistance(result1, result2));
        // Distance zero means the two fingerprints agree in every bit, which identical input to
        // the same hasher must give.
        Assert.assertEquals(0, SimilarityHasher.calcHamingDistance(result1, result2));
    }
    
    @Test
    public void testChinese() {
        String text1 = "这个算法的几何意义非常明了。它首先将每一个特征映射为f维空间的一个向量，这个映射规则具体是怎样并不重要，只要对很多不同的特征来说，它们对所对应的向量是均匀随机分布的，并且对相同的特征来说对应的向量是唯一的就行。比如一个特征的4位hash签名的二进制表示为1010，那么这个特征对应的4维向量就是(1, -1, 1, -1)T，即hash签名的某一位为1，映射到的向量的对应位就为1，否则为-1。然后，将一个文档中所包含的各个特征对应的向量加权求和，加权的系数等于该特征的权重。得到的和向量即表征了这个文档，我们可以用向量之间的夹角来衡量对应文档之间的相似度。最后，为了得到一个f位的签名，需要进一步将其压缩，如果和向量的某一维大于0，则最终签名的对应位为1，否则为0。这样的压缩相当于只留下了和向量所在的象限这个信息，而64位的签名可以表示多达264个象限，因此只保存所在象限的信息也足够表征一个文档了。明确了算法了几何意义，使这个算法直观上看来是合理的。但是，为何最终得到的签名相近的程度，可以衡量原始文档的相似程度呢？这需要一个清晰的思路和证明。在simhash的发明人Charikar的论文中[2]并没有给出具体的simhash算法和证明，以下列出我自己得出的证明思路。Simhash是由随机超平面hash算法演变而来的，随机超平面hash算法非常简单，对于一个n维向量v，要得到一个f位的签名(f<<n)，算法如下";
        String text2 = "它首先将每一个特征映射为f维空间的一个向量，这个映射规则具体是怎样并不重要，只要对很多不同的特征来说，它们对所对应的向量是均匀随机分布的，并且对相同的特征来说对应的向量是唯一的就行。比如一个特征的4位hash签名的二进制表示为1010，那么这个特征对应的4维向量就是(1, -1, 1, -1)T，即hash签名的某一位为1，映射到的向量的对应位就为1，否则为-1。然后，将一个文档足够表征一个文档了。使这个算法直观上看来是合理的。但是，可以衡量原始文档的相似程度呢？这需要一个清晰的思路和证明。在simhash的发明人Charikar的论文中[2]并没有给出具体的simhash算法和证明，以下列出我自己得出的证明思路。Simhash是由随机超平面hash算法演变而来的，随机超平面hash算法非常简单，对于一个n维向量v，要得到一个f位的签名(f<<n)";
        String text3 = "第一次听说google的simhash算法[1]时，我感到很神奇。传统的hash算法只负责将原始内容尽量均匀随机地映射为一个签名值，原理上相当于伪随机数产生算法。传统hash算法产生的两个签名，如果相等，说明原始内容在一定概率下是相等的；如果不相等，除了说明原始内容不相等外，不再提供任何信息，因为即使原始内容只相差一个字节，所产生的签名也很可能差别极大。从这个意义上来说，要设计一个hash算法，对相似的内容产生的签名也相近，是更为艰难的任务，因为它的签名值除了提供原始内容是否相等的信息外，还能额外提供不相等的原始内容的差异程度的信息";
        CommonTokenizer tokenizer = new CommonTokenizer();
        tokenizer.setAnalyzer(new StandardAnalyzer(Version.LUCENE_31));
        SimilarityHasher hasher = new SimilarityHasher("com.avos.backend.fingerprint.hash.FNVHash");
        hasher.setTokenizer(tokenizer);

        long result1 = hasher.hash(text1);
        System.out.println(result1);
        // text1 is compared with text3, a separate passage that shares no sentence with text1.
        long result2 = hasher.hash(text3);
        System.out.println(result2);
        System.out.println("haming distance is: " + SimilarityHasher.calcHamingDistance(result1, result2));
        // Only requires the fingerprints to differ in at least one bit; a distance of 1 passes
        // just as a large distance does.
        Assert.assertTrue(SimilarityHasher.calcHamingDistance(result1, result2) > 0);
    }
}
