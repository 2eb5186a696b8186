/*
 * Tests the query element tree in three ways: printing a Tree of leaves and nested trees as Solr
 * query text, round-tripping every element type through the JSON form of SerializeUtil, and
 * refusing unknown type tags. The serialization test adds the types missing from sampleTree. It
 * then deserializes the JSON stored by SolrQueryExt.setJsonQuery and expects the same JSON, the
 * same text and every ElementSerializeType back.
 */
package cn.melneria.search.common.query.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.melneria.search.common.query.Operator;
import cn.melneria.search.common.query.SolrQueryExt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EnumSet;
import java.util.Set;

import org.junit.Test;

public class ElementTest {

	private static Tree sampleTree() {
		Tree tree = new Tree(2f);
		// Two values for one field. In the output the space and the colon are escaped with
		// backslashes.
		tree.addNode(new TextQuery("title", "a b", "c:d"));
		// A null upper bound prints as *, which gives [10 TO *].
		tree.addNode(new Range("price", 10, null), Operator.MUST_NOT);
		tree.addNode(new Pharse("body", 2, "hello", "\"world\""), Operator.SHOULD);
		tree.addNode(new InQuery("tag", "x", "y"));
		tree.addNode(new WildCard("name", "ab", false, true), Operator.SHOULD);
		// A null field prints as *:* followed by its boost, ^3.0. The empty-field query below
		// prints as memo:"" with ^0.5.
		FieldQuery all = FieldQuery.newMatchFieldQ(null);
		all.setBoost(3f);
		tree.addNode(all);
		FieldQuery empty = FieldQuery.newMatchEmptyFieldQ("memo");
		empty.setBoost(0.5f);
		tree.addNode(empty, Operator.SHOULD);
		// The nested tree prints in parentheses, and its lone MUST_NOT range prints as -date:[* TO
		// NOW].
		Tree inner = new Tree();
		inner.addNode(new Range("date", null, "NOW"), Operator.MUST_NOT);
		tree.addNode(inner);
		return tree;
	}

	@Test
	public void treePrintsSolrQueryText() {
		// In this expected text the AND and NOT clauses keep their insertion order. The SHOULD
		// clauses come after an extra *:* and are joined by OR, and the whole tree carries the
		// outer boost ^2.0.
		String expected = "(title:(a\\ b OR c\\:d) AND NOT price:[10 TO *] AND tag:(x OR y) AND *:*^3.0"
				+ " AND (-date:[* TO NOW]) AND *:* OR body:\"hello \\\"world\\\"\"~2 OR name:ab* OR memo:\"\"^0.5)^2.0";
		Tree tree = sampleTree();
		assertEquals(expected, tree.toString(true));
		SolrQueryExt q = new SolrQueryExt();
		q.setQuery(tree);
		q.setDefaultOperator(SolrQueryExt.Ope.AND);
		// setQuery stores the same text that toString(true) gives.
		assertEquals(expected, q.getQuery());
		assertEquals("AND", q.get("q.op"));
		// an empty tree matches all, a lone leaf keeps its operator prefix
		assertEquals("*:*", new Tree().toString(true));
		Tree one = new Tree();
		one.addNode(new TextQuery("f", "v"), Operator.MUST_NOT);
		assertEquals("(-f:v)", one.toString(true));
	}

	@Test
	public void everyTypeSurvivesSerialization() {
		Tree tree = sampleTree();
		DisjunctionMax dj = new DisjunctionMax(0.1f);
		dj.addElement(new TextQuery("f", "v"));
		tree.addNode(dj);
		ExpandQuery expand = new ExpandQuery("v", ExpandQuery.ExpandType.BOOLEAN);
		expand.addField("f1", 2f);
		tree.addNode(expand);
		SpanNear near = new SpanNear(true, 1);
		near.addSpan(new SpanText("f", "a"));
		tree.addNode(new SpanFirst(3, near));
		// A Range written by hand as JSON: _st_ is the type tag and _f the field. Setting incUp to
		// false gives an exclusive upper end, printed as }, and includeLow is expected to be true
		// even though it is never set.
		JSONObject range = new JSONObject();
		range.put("_st_", "RANGE");
		range.put("_f", "n");
		range.put("low", 1);
		range.put("incUp", false);
		tree.addNode(SerializeUtil.deserialize(range));

		SolrQueryExt q = new SolrQueryExt();
		q.setJsonQuery(tree);
		String json = q.get(SolrQueryExt.JSON_QUERY_PARAM);
		Tree back = (Tree) SerializeUtil.deserialize(JSON.parseObject(json));
		// Serializing the tree read back must reproduce the stored JSON exactly, so a field lost
		// or added on the way fails here.
		assertEquals(json, SerializeUtil.serialize(back));
		assertEquals(tree.toString(), back.toString());
		assertEquals(2f, back.getBoost(), 0f);

		Set<ElementSerializeType> seen = EnumSet.noneOf(ElementSerializeType.class);
		collect(back, seen);
		// Every ElementSerializeType constant must be met, so a new type with no instance in this
		// tree fails the test.
		assertEquals(EnumSet.allOf(ElementSerializeType.class), seen);

		Range r = (Range) back.getElements().get(back.getElements().size() - 1).element;
		assertEquals("n:[1 TO *}", r.toString(true));
		assertTrue(r.isIncludeLow());
	}

	/**
	 * Walks an element and its children through Tree, DisjunctionMax, SpanFirst and SpanNear,
	 * recording the serialize type of each element it reaches.
	 */
	private static void collect(Element e, Set<ElementSerializeType> seen) {
		seen.add(e.getElementSerializeType());
		if (e instanceof Tree) {
			for (Tree.QueryNode n : (Tree) e)
				collect(n.element, seen);
		} else if (e instanceof DisjunctionMax) {
			for (Element c : ((DisjunctionMax) e).getQuerys())
				collect(c, seen);
		} else if (e instanceof SpanFirst) {
			collect(((SpanFirst) e).getSpan(), seen);
		} else if (e instanceof SpanNear) {
			for (Span c : ((SpanNear) e).getSpans())
				collect(c, seen);
		}
	}

	@Test
	public void unknownOrMissingTypeIsRefused() {
		// Three bad inputs: a type name that does not exist, an object with no _st_ tag, and an
		// empty object.
		for (String json : new String[] { "{\"_st_\":\"NOPE\"}", "{\"_f\":\"a\"}", "{}" }) {
			try {
				SerializeUtil.deserialize(JSON.parseObject(json));
				fail(json);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
