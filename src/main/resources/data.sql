-- What the import reads but never creates. Running it again changes nothing.
INSERT INTO cad_mun (id, codigoibge, municipio, uf, distrito) VALUES
  (1, 4101705, 'MUNICIPIO PADRAO', 'PR', false),
  (2, 4106902, 'CURITIBA', 'PR', false)
ON CONFLICT DO NOTHING;
INSERT INTO cad_filial (id, nome, cad_mun_id, csosn_padrao) VALUES (1, 'FILIAL 1', 1, '102') ON CONFLICT DO NOTHING;
INSERT INTO fat_lista_preco (id, descricao) VALUES (1, 'LISTA PADRAO') ON CONFLICT DO NOTHING;
INSERT INTO fat_lista_preco_tabela (lista_id, tabela_id, descricao) VALUES
  (1, 1, 'VENDA'),
  (1, 1003, 'COMPRA')
ON CONFLICT DO NOTHING;
INSERT INTO fat_parameter (id, fat_filial_padrao, fat_lista_preco_padrao, fat_tabela_venda_padrao, fat_tabela_venda_padrao2)
  VALUES (1, 1, 1, 1, 1003) ON CONFLICT DO NOTHING;
INSERT INTO fat_cond_pg (id, descricao, parcelas) VALUES
  (1, 'A VISTA', 0),
  (2, '1 PARCELA', 1),
  (3, '2 PARCELAS', 2),
  (4, '3 PARCELAS', 3)
ON CONFLICT DO NOTHING;
INSERT INTO cad_cadastro_grupo (id, descricao) VALUES (1, 'GERAL') ON CONFLICT DO NOTHING;
INSERT INTO fat_transacao (id, codigo, descricao) VALUES
  (1, 1, 'COMPRA PARA REVENDA'),
  (2, 2, 'VENDA DE MERCADORIA'),
  (3, 3, 'DEVOLUCAO DE COMPRA')
ON CONFLICT DO NOTHING;
INSERT INTO fat_serie (id, codigo, descricao, natureza, serie_modelo) VALUES
  (1, '1', 'NF-E ENTRADA', 'ENTRADA', '55'),
  (2, '2', 'NF-E SAIDA', 'SAIDA', '55'),
  (3, '3', 'NFC-E SAIDA', 'SAIDA', '65')
ON CONFLICT DO NOTHING;
